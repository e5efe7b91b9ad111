/*
 * Loads channel, movie and series catalogues from Xtream Codes style panels and from M3U
 * playlists, and turns them into Item lists wrapped in ListData. Xtream requests are built by
 * apiUrl and sent over Net.openWithUa. Small replies are parsed whole by httpJson, while the large
 * stream lists are read token by token with a JsonReader. When the server reports a user agent, it
 * is written back into the Source so later requests reuse it. serverOffset keeps a per-server
 * clock offset in offCache, and loadEpg subtracts it from listing times. M3U input is read line by
 * line: #EXTINF attributes are held until the next URL line turns them into an Item.
 */
package com.dorroren.player

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

/** Xtream Codes + M3U playlist loaders, on the shared [Net] client. */
object Providers {

    /**
     * Credentials pulled from an M3U link; hls is true only when the query's output parameter
     * equals m3u8.
     */
    class Parsed(val server: String, val username: String, val password: String, val hls: Boolean)

    /**
     * Keyed by the cleaned base from xtreamBase, so different pasted forms of one server share an
     * entry; every read and write happens inside synchronized(offCache) because HashMap is not
     * thread-safe.
     */
    private val offCache = HashMap<String, Pair<Long, Long>>() // server -> (offset, atMs)

    // ---------- helpers ----------

    /** Clean Xtream base (scheme://host[:port]) from paths or a pasted M3U link. */
    fun xtreamBase(input: String): String {
        var s = input.trim()
        if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(s)) s = "http://$s"
        val u = URL(s)
        var path = u.path ?: ""
        val lower = path.lowercase()
        /**
         * The path is cut at the first marker found, in list order, and everything from that
         * marker on is dropped; if no marker matches, the whole path is kept.
         */
        for (m in listOf("", "", "", "",
            "", "", "")) {
            // The index is found in the lowercased copy but applied to the original path, so the
            // kept part keeps its case.
            val i = lower.indexOf(m)
            if (i >= 0) { path = path.substring(0, i); break }
        }
        /**
         * URL.port is -1 when the link names no port, so the base then carries no port at all.
         */
        val port = if (u.port > 0) ":${u.port}" else ""
        return "${u.protocol}://${u.host}$port$path".trimEnd(*charArrayOf())
    }

    /** Detect an M3U link and pull username/password out of its query. */
    fun fromM3uUrl(url: String): Parsed? {
        // Any failure, including a malformed URL, yields null instead of throwing, so callers can
        // treat null as not a usable link.
        return try {
            val u = URL(url.trim())
            if (!u.path.lowercase().endsWith("")) return null
            // Query parts without '=' are dropped, keys and values are URL-decoded, and for a
            // repeated key toMap keeps the last value.
            val q = (u.query ?: "").split('&').mapNotNull {
                val i = it.indexOf('='); if (i < 0) null
                else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            }.toMap()
            val user = q["username"]; val pass = q["password"]
            // Both username and password must be present and non-empty; the server base comes from
            // the same link through xtreamBase.
            if (user.isNullOrEmpty() || pass.isNullOrEmpty()) null
            else Parsed(xtreamBase(url), user, pass, q["output"] == "m3u8")
        } catch (_: Exception) { null }
    }

    private fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * The action parameter is left out when null or empty, which gives the plain account request
     * used by login and serverOffset; extra must already start with '&' and be encoded by the
     * caller.
     */
    private fun apiUrl(src: Source, action: String?, extra: String = ""): String {
        val base = xtreamBase(src.server)
        return "$base/player_api.php?username=${urlEncode(src.username)}&password=${urlEncode(src.password)}" +
            (if (action.isNullOrEmpty()) "" else "&action=$action") + extra
    }

    /**
     * Lenient mode lets the reader accept loosely formed JSON.
     */
    private fun reader(s: java.io.InputStream): JsonReader {
        val r = JsonReader(InputStreamReader(s, Charsets.UTF_8))
        r.isLenient = true
        return r
    }

    /**
     * Reads exactly one value as text whatever its type: numbers keep their literal form, booleans
     * become "true" or "false", null becomes "", and objects or arrays are skipped and give "", so
     * the reader always moves past one whole value.
     */
    private fun str(r: JsonReader): String {
        return when (r.peek()) {
            JsonToken.NULL -> { r.nextNull(); "" }
            JsonToken.STRING,
            JsonToken.NUMBER -> r.nextString()
            JsonToken.BOOLEAN -> r.nextBoolean().toString()
            else -> { r.skipValue(); "" }
        }
    }

    /**
     * Empty or non-numeric text counts as 0.0, e.g. num("") is 0.0 and num("7.5") is 7.5.
     */
    private fun num(s: String): Double = s.toDoubleOrNull() ?: 0.0

    /**
     * Only primitives yield text; objects and arrays give "".
     */
    private fun elementText(e: JsonElement?): String =
        if (e == null || e.isJsonNull) "" else if (e.isJsonPrimitive) e.asString else ""

    /**
     * Returns the parsed tree plus the user agent reported by Net; a non-2xx status throws
     * IOException, and the response is closed in finally even when parsing throws.
     */
    private fun httpJson(src: Source, action: String?, extra: String = ""): Pair<JsonElement, String> {
        val r = Net.openWithUa(apiUrl(src, action, extra), src.ua)
        try {
            if (r.code !in 200..299) throw java.io.IOException("Provider answered HTTP ${r.code}")
            return JsonParser.parseReader(reader(r.stream!!)) to r.ua
        } finally { r.close() }
    }

    // ---------- Xtream: login ----------

    fun xtreamLogin(src: Source): LoginResult {
        val (root, ua) = httpJson(src, null)
        val ui = (root as? JsonObject)?.get("user_info") as? JsonObject
            ?: throw java.io.IOException("This server does not look like an Xtream Codes panel.")
        val auth = elementText(ui.get("auth"))
        val status = elementText(ui.get("status"))
        // Fails when auth is "0" or when a status is present and is not "Active"
        // (case-insensitive); the message blames the credentials only when auth is "0" and no
        // status came back.
        if (auth == "0" || (status.isNotEmpty() && !status.equals("Active", true))) {
            throw java.io.IOException(
                if (auth == "0" && status.isEmpty()) "Login failed: wrong username or password."
                else "Account is not active (status: ${status.ifEmpty { "unknown" }}).")
        }
        var expiry = "no expiry"
        // exp_date is read as epoch seconds and multiplied by 1000 for Date; zero, negative or
        // non-numeric values keep "no expiry". The date is formatted in the device's default time
        // zone.
        elementText(ui.get("exp_date")).toLongOrNull()?.takeIf { it > 0 }?.let {
            expiry = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it * 1000))
        }
        val conns = elementText(ui.get("max_connections"))
        val active = elementText(ui.get("active_cons"))
        // E.g. max_connections "2" with an empty active_cons gives " · connections 0/2"; without
        // max_connections the connections part is omitted.
        val conn = if (conns.isNotEmpty()) " · connections ${active.ifEmpty { "0" }}/$conns" else ""
        return LoginResult(ua, "Active · expires $expiry$conn")
    }

    // ---------- Xtream: list (streaming) ----------

    fun loadXtream(src: Source, kind: String): ListData {
        // Any kind other than "live" and the empty-string kind falls through to the series
        // actions.
        val (catAct, listAct) = when {
            kind == "live" -> "get_live_categories" to "get_live_streams"
            kind == "" -> "get_vod_categories" to "get_vod_streams"
            else -> "get_series_categories" to "get_series"
        }
        val catMap = HashMap<String, String>()
        // A failed category request is swallowed; every item then lands in the "Other" group.
        try {
            val (croot, ua) = httpJson(src, catAct)
            // A user agent returned here replaces src.ua before the list request, which then sends
            // it.
            if (ua.isNotEmpty()) src.ua = ua
            if (croot.isJsonArray) for (ce in croot.asJsonArray) {
                val c = ce as? JsonObject ?: continue
                catMap[elementText(c.get("category_id"))] = elementText(c.get("category_name"))
            }
        } catch (_: Exception) { /* categories optional */ }

        val base = xtreamBase(src.server)
        val u = urlEncode(src.username); val p = urlEncode(src.password)
        val ext = if (src.hls) "m3u8" else "ts"
        val items = ArrayList<Item>()
        // The list is streamed token by token instead of being parsed into a tree, so only the
        // built Items stay in memory.
        val r = Net.openWithUa(apiUrl(src, listAct), src.ua)
        try {
            if (r.code !in 200..299) throw java.io.IOException("Provider answered HTTP ${r.code}")
            if (r.ua.isNotEmpty()) src.ua = r.ua
            val jr = reader(r.stream!!)
            // A body that is not an array is an error only for live; the other kinds return an
            // empty ListData.
            if (jr.peek() != JsonToken.BEGIN_ARRAY) {
                if (kind == "live") throw java.io.IOException("The provider returned no channel list.")
                return ListData(emptyList(), emptyList())
            }
            jr.beginArray()
            var idx = 0
            while (jr.hasNext()) {
                // Array entries that are not objects are skipped and do not advance idx.
                if (jr.peek() != JsonToken.BEGIN_OBJECT) { jr.skipValue(); continue }
                jr.beginObject()
                var cat = ""; var id = ""; var name = ""; var icon = ""; var plot = ""
                // These are reset for every object, so no value carries over from the previous
                // entry.
                var epg = ""; var added = ""; var rating = ""; var year = ""; var cExt = ""; var num = ""; var rating5 = ""
                while (jr.hasNext()) {
                    // Alias keys assign the same field, so the later key in the object wins; year
                    // instead keeps the first non-empty value among its three keys.
                    when (jr.nextName()) {
                        "category_id" -> cat = str(jr)
                        "stream_id", "series_id" -> id = str(jr)
                        "name" -> name = str(jr)
                        "stream_icon", "cover" -> icon = str(jr)
                        "plot" -> plot = str(jr)
                        "epg_channel_id" -> epg = str(jr)
                        "added", "last_modified" -> added = str(jr)
                        "rating" -> rating = str(jr)
                        "" -> rating5 = str(jr)
                        "container_extension" -> cExt = str(jr)
                        "num" -> num = str(jr)
                        "release_date", "releaseDate", "year" -> if (year.isEmpty()) year = str(jr) else jr.skipValue()
                        else -> jr.skipValue()
                    }
                }
                jr.endObject()
                // Entries without an id are dropped and use up no idx.
                if (id.isEmpty()) continue
                val group = catMap[cat] ?: "Other"
                // A positive rating5 is doubled, otherwise rating is used unchanged; e.g. rating5
                // "4.2" gives 8.4, while rating5 "0" with rating "7" gives 7.0.
                val r10 = if (num(rating5) > 0) num(rating5) * 2 else num(rating)
                val nm = name.trim()
                when {
                    // The channel number is the provider's num when it parses as an Int, else the
                    // position idx + 1; the stream extension follows src.hls.
                    kind == "live" -> items.add(Item(src.id, kind, id, nm.ifEmpty { "Channel $id" }, group, icon,
                        "$base/live/$u/$p/$id.$ext", num.toIntOrNull() ?: idx + 1, idx, 0.0, 0, null, null, epg))
                    // The extension comes from the entry's container_extension rather than
                    // src.hls, and year is cut to four characters.
                    kind == "" -> items.add(Item(src.id, kind, id, nm.ifEmpty { "Movie $id" }, group, icon,
                        "$base/movie/$u/$p/$id.${cExt}", 0, idx, r10, added.toLongOrNull() ?: 0, year.take(4)))
                    else -> items.add(Item(src.id, kind, id, nm.ifEmpty { "Series $id" }, group, icon, "", 0, idx,
                        r10, added.toLongOrNull() ?: 0, year.take(4), plot.take(600)))
                }
                idx++
            }
            jr.endArray()
        } finally { r.close() }
        // The groups are every category name in catMap, in HashMap order, including categories
        // with no items; "Other" is not among them.
        return ListData(items, catMap.values.toList())
    }

    // ---------- Xtream: series info ----------

    fun loadSeries(src: Source, item: Item): SeriesInfo {
        // A reply that is not a JSON object ends with IOException.
        val root = httpJson(src, "get_series_info", "&series_id=${urlEncode(item.id)}").first as? JsonObject
            ?: throw java.io.IOException("The provider returned no episodes.")
        val info = root.get("info") as? JsonObject
        val base = xtreamBase(src.server)
        val u = urlEncode(src.username); val p = urlEncode(src.password)
        val seasons = ArrayList<Season>()
        val eps = root.get("episodes")
        if (eps != null) {
            val seasonList = ArrayList<Pair<Int, JsonArray>>()
            // Episodes may arrive as an object keyed by season number, where non-numeric keys
            // become season 0, or as an array numbered from 1 by position.
            if (eps is JsonObject) for ((k, v) in eps.entrySet()) {
                if (v.isJsonArray) seasonList.add((k.toIntOrNull() ?: 0) to v.asJsonArray)
            } else if (eps.isJsonArray) eps.asJsonArray.forEachIndexed { i, v ->
                if (v.isJsonArray) seasonList.add((i + 1) to v.asJsonArray)
            }
            // Seasons are sorted by number; sortedBy is stable, so equal numbers keep their input
            // order.
            for ((sNum, arr) in seasonList.sortedBy { it.first }) {
                val list = ArrayList<Episode>()
                for (ee in arr) {
                    val e = ee as? JsonObject ?: continue
                    // Episodes without an id are skipped.
                    val eid = elementText(e.get("id")); if (eid.isEmpty()) continue
                    val ext = elementText(e.get("container_extension"))
                    // A missing or non-numeric episode_num becomes 0, so an untitled episode is
                    // shown as "Episode 0".
                    val en = elementText(e.get("episode_num")).toIntOrNull() ?: 0
                    val title = elementText(e.get("title")).ifEmpty { "Episode $en" }
                    val einfo = e.get("info") as? JsonObject
                    val dur = elementText(einfo?.get("duration"))
                    list.add(Episode(eid, sNum, en, title, dur, "$base/series/$u/$p/$eid.$ext",
                        elementText(einfo?.get("movie_image")), elementText(einfo?.get("plot"))))
                }
                list.sortBy { it.num }
                seasons.add(Season(sNum, list))
            }
        }
        // Each detail from info falls back to the list item when the panel leaves it empty.
        val plot = elementText(info?.get("plot")).ifEmpty { item.plot }
        val cover = elementText(info?.get("cover")).ifEmpty { item.logo }
        val genre = elementText(info?.get("genre"))
        val rd = elementText(info?.get("releaseDate")).ifEmpty { elementText(info?.get("release_date")) }
        // E.g. a release date of "2019-05-01" gives "2019".
        val year = rd.take(4).ifEmpty { item.year }
        val cast = elementText(info?.get("cast"))
        val director = elementText(info?.get("director"))
        val rating5 = elementText(info?.get("")).toDoubleOrNull()
        val rating = if (rating5 != null && rating5 > 0) rating5 * 2 else num(elementText(info?.get("rating")))
        val backdrop = firstOf(info?.get("backdrop_path"))
        val trailer = elementText(info?.get("youtube_trailer"))
        return SeriesInfo(plot, cover, genre, year, seasons, cast, director, rating, backdrop, trailer)
    }

    /**
     * backdrop_path may be a single value or an array; for an array the first element is used, and
     * an empty array gives "".
     */
    private fun firstOf(e: JsonElement?): String {
        return when {
            e == null -> ""
            e.isJsonArray -> if (e.asJsonArray.size() > 0) elementText(e.asJsonArray.get(0)) else ""
            else -> elementText(e)
        }
    }

    fun loadVodInfo(src: Source, item: Item): VodInfo {
        // A missing or non-object reply does not throw here; every field then comes out empty or
        // zero.
        val root = httpJson(src, "get_vod_info", "&vod_id=" + urlEncode(item.id)).first as? JsonObject
        val info = root?.get("info") as? JsonObject
        // Returns the first non-empty value among the keys in order, e.g. plot before description.
        fun f(vararg keys: String): String {
            for (k in keys) elementText(info?.get(k)).let { if (it.isNotEmpty()) return it }
            return ""
        }
        val rating5 = num(f(""))
        return VodInfo(
            plot = f("plot", "description"), cast = f("cast", "actors"), director = f("director"),
            genre = f("genre"), year = f("releasedate", "release_date").take(4), duration = f("duration"),
            rating = if (rating5 > 0) rating5 * 2 else num(f("rating")),
            backdrop = firstOf(info?.get("backdrop_path")),
            cover = f("movie_image", "cover_big"), trailer = f("youtube_trailer"), country = f("country"))
    }

    // ---------- server clock offset ----------

    private fun parseWall(s: String): Long {
        // Reads the first 19 characters as a "yyyy-MM-dd HH:mm:ss" wall time taken as UTC and
        // returns epoch seconds; shorter or unparsable input gives 0.
        if (s.length < 19) return 0L
        return try {
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            (f.parse(s.take(19))?.time ?: 0L) / 1000
        } catch (_: Exception) { 0L }
    }

    fun serverOffset(src: Source): Long {
        val base = xtreamBase(src.server)
        synchronized(offCache) {
            // A cached offset is reused for one hour (3,600,000 ms).
            offCache[base]?.let { if (System.currentTimeMillis() - it.second < 3_600_000) return it.first }
        }
        var off = 0L
        try {
            val root = httpJson(src, null).first as? JsonObject
            val si = root?.get("server_info") as? JsonObject
            val srvEpoch = elementText(si?.get("timestamp_now")).toLongOrNull() ?: 0L
            val srvWall = parseWall(elementText(si?.get("time_now")))
            // The offset is the server's wall time read as UTC minus its real epoch, rounded to
            // the nearest 900 s. E.g. a difference of 3590 gives 3590 / 900 ≈ 3.99, which rounds
            // to 4, so the offset is 3600.
            if (srvEpoch > 0 && srvWall > 0) off = Math.round((srvWall - srvEpoch) / 900.0) * 900L
        } catch (_: Exception) { /* no offset -> assume UTC */ }
        // A failed lookup also caches 0, so that server is not asked again for an hour.
        synchronized(offCache) { offCache[base] = off to System.currentTimeMillis() }
        return off
    }

    // ---------- EPG ----------

    private fun decodeBase64(s: String): String {
        // Input that fails to decode is returned unchanged, so plain-text fields still show.
        if (s.isEmpty()) return ""
        return try { String(android.util.Base64.decode(s, android.util.Base64.DEFAULT), Charsets.UTF_8) }
        catch (_: Exception) { s }
    }

    fun loadEpg(src: Source, streamId: String, limit: Int = 2): List<EpgEntry> {
        // This may send its own request when no offset is cached.
        val offset = serverOffset(src)
        val root = httpJson(src, "get_short_epg", "&stream_id=${urlEncode(streamId)}&limit=$limit")
            .first as? JsonObject ?: return emptyList()
        val listings = root.get("epg_listings") as? JsonArray ?: return emptyList()
        val out = ArrayList<EpgEntry>()
        for (le in listings) {
            val li = le as? JsonObject ?: continue
            var startTs = elementText(li.get("start_timestamp")).toLongOrNull() ?: continue
            var stopTs = elementText(li.get("stop_timestamp")).toLongOrNull() ?: continue
            val rawStart = parseWall(elementText(li.get("start")))
            // When start_timestamp equals the start wall string read as UTC, both timestamps are
            // shifted back by the offset; e.g. a start of 7200 with offset 3600 becomes 3600.
            // Otherwise they are used as given.
            if (rawStart == startTs) { startTs -= offset; stopTs -= offset }
            // Entries with zero or negative length are dropped.
            if (stopTs <= startTs) continue
            // The decoded title is capped at 160 characters and the description at 700.
            out.add(EpgEntry(startTs, stopTs, decodeBase64(elementText(li.get("title"))).take(160),
                decodeBase64(elementText(li.get("description"))).take(700)))
        }
        return out
    }

    // ---------- M3U playlist ----------

    /** Parse EXTINF sections streamed from an [InputStream]; returns buckets by kind. */
    fun parseM3u(input: java.io.InputStream, sid: String): Map<String, ListData> {
        // The 64 KiB buffer reads the playlist as a stream; only the built Items are kept.
        val br = BufferedReader(InputStreamReader(input, Charsets.UTF_8), 65536)
        val buckets = HashMap<String, ArrayList<Item>>()
        // Matches key="value" pairs; a value cannot contain a double quote.
        val m3uAttr = Regex("([\\w-]+)=\"([^\"]*)\"")
        // This state carries an #EXTINF line over to the URL line that follows it.
        var pending = false; var grp = ""; var extGrp = ""; var tvgId = ""; var tvgLogo = ""; var name = ""
        var total = 0; var idx = 0
        var line: String?
        while (br.readLine().also { line = it } != null) {
            val t = line!!.trim()
            if (t.isEmpty()) continue
            if (t.startsWith("#EXTINF")) {
                // first comma outside quoted attribute values separates attributes from the title
                val comma = run {
                    var inq = false
                    // Toggling on quotes keeps a comma inside e.g. tvg-name="A, B" from being
                    // taken as the separator.
                    for (i in t.indices) { val c = t[i]; if (c == '"') inq = !inq else if (c == ',' && !inq) return@run i }
                    -1
                }
                val head = if (comma >= 0) t.substring(0, comma) else t
                name = if (comma >= 0) t.substring(comma + 1).trim() else ""
                // extGrp is not reset here, so an #EXTGRP line placed before the #EXTINF still
                // applies.
                grp = ""; tvgId = ""; tvgLogo = ""
                for (am in m3uAttr.findAll(head)) {
                    val v = am.groupValues[2].trim()
                    when (am.groupValues[1].lowercase()) {
                        "group-title" -> grp = v
                        "tvg-logo" -> tvgLogo = v
                        "tvg-id" -> tvgId = v
                        "tvg-name" -> if (name.isEmpty()) name = v
                    }
                }
                pending = true
            } else if (t.startsWith("#EXTGRP:")) {
                extGrp = t.substring(8).trim()
            } else if (t.startsWith("#")) {
                // Other directives and comment lines are ignored.
                continue
            } else if (pending || t.contains("://")) {
                var nm = name; var g = grp; val lg = tvgLogo; val key = tvgId
                if (g.isEmpty()) g = extGrp
                if (nm.isEmpty()) nm = t
                // All pending state is cleared so the next entry starts fresh.
                pending = false; grp = ""; extGrp = ""; tvgId = ""; tvgLogo = ""; name = ""
                val kind = try {
                    val p = URL(t).path.lowercase()
                    // The kind comes from the URL path: /movie/ gives the empty-string kind also
                    // used by loadXtream, /series/ gives "series", anything else gives "live", and
                    // unparsable URLs count as live.
                    when { p.contains("/movie/") -> ""; p.contains("/series/") -> "series"; else -> "live" }
                } catch (_: Exception) { "live" }
                // Joining tvg-id with the name keeps channels that share a tvg-id apart; without a
                // tvg-id the URL itself is the id, so a repeated URL gives a repeated id.
                val id = if (key.isNotEmpty()) "$key|$nm" else t
                // total (1-based) and idx (0-based) run across all kinds, so numbers within one
                // kind can have gaps.
                buckets.getOrPut(kind) { ArrayList() }
                    .add(Item(sid, kind, id, nm, g.ifEmpty { "Other" }, lg, t, ++total, idx++))
            }
        }
        val out = LinkedHashMap<String, ListData>()
        // Each kind's groups are distinct and in first-appearance order; the kinds themselves
        // follow HashMap iteration order.
        for ((k, v) in buckets) out[k] = ListData(v, v.map { it.group }.distinct())
        return out
    }

    /** Fetch + parse one M3U source. */
    fun loadM3u(src: Source): Map<String, ListData> {
        // src.url is fetched as given, without passing through xtreamBase.
        val r = Net.openWithUa(src.url, src.ua)
        try {
            if (r.code !in 200..299) throw java.io.IOException("Provider answered HTTP ${r.code}")
            if (r.ua.isNotEmpty()) src.ua = r.ua
            val result = parseM3u(r.stream!!, src.id)
            // A playlist that yields no entries of any kind is reported as an error.
            if (result.isEmpty()) throw java.io.IOException("No channels found. Is this a valid M3U playlist?")
            return result
        } finally { r.close() }
    }
}
