package com.dorroren.player

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/** Favorites and playback progress ([positionMs, durationMs] per item key), kept across restarts. */
object Store {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) { prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE) }

    private fun favs(): Set<String> = prefs.getStringSet("favs", null) ?: emptySet()

    fun isFav(key: String) = key in favs()

    fun toggleFav(key: String) {
        val s = HashSet(favs()); if (!s.remove(key)) s.add(key)
        prefs.edit().putStringSet("favs", s).apply()
    }

    fun progressOf(key: String): LongArray? =
        prefs.getString("p:$key", null)?.split('/')?.let { longArrayOf(it[0].toLong(), it[1].toLong()) }

    fun saveProgress(key: String, positionMs: Long, durationMs: Long) {
        prefs.edit().putString("p:$key", "$positionMs/$durationMs").apply()
    }
}

/** Gives [Store] its Context before any screen reads it. */
class App : Application() {
    override fun onCreate() { super.onCreate(); Store.init(this) }
}
