package com.dorroren.player

/** One provider: an Xtream Codes account ([server], [username], [password]) or an M3U playlist ([url]). */
class Source(val server: String = "", val username: String = "", val password: String = "", val url: String = "",
             val hls: Boolean = false, var ua: String = "") {
    /** The same whenever the same provider is entered: progress and favorites are keyed by it. */
    val id: String = Integer.toHexString(listOf(
        if (server.isEmpty()) "" else runCatching { Providers.xtreamBase(server) }.getOrDefault(server).lowercase(),
        username, url.trim()).joinToString("\n").hashCode())
}

/** A live channel, movie, series or episode of a source; [key] names it in [Store]. */
class Item(val sid: String, val kind: String, val id: String, val name: String, val group: String, val logo: String,
           val url: String, val num: Int = 0, val idx: Int = 0, val rating: Double = 0.0, val added: Long = 0,
           year: String? = "", plot: String? = "", val epg: String = "") {
    val year: String = year ?: ""
    val plot: String = plot ?: ""
    val key: String get() = "$sid:$kind:$id"
}

class ListData(val items: List<Item>, val groups: List<String>)

class LoginResult(val ua: String, val status: String)

class SeriesInfo(val plot: String, val cover: String, val genre: String, val year: String, val seasons: List<Season>,
                 val cast: String, val director: String, val rating: Double, val backdrop: String, val trailer: String)

class Season(val n: Int, val episodes: List<Episode>)

class Episode(val id: String, val season: Int, val num: Int, val title: String, val duration: String, val url: String,
              val img: String, val plot: String)

class VodInfo(val plot: String, val cast: String, val director: String, val genre: String, val year: String,
              val duration: String, val rating: Double, val backdrop: String, val cover: String, val trailer: String,
              val country: String)

/** One programme; [start] and [stop] in epoch seconds. */
class EpgEntry(val start: Long, val stop: Long, val title: String, val description: String)

/** What the screens hand on to each other: the signed-in source and the chosen items. */
object Session {
    var source: Source? = null
    var movie: Item? = null
    var series: Item? = null
    var list: List<Item> = emptyList()
    var index = 0
}
