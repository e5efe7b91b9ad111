/*
 * Shows a detail screen for the movie held in Session, first filled from the list entry's own
 * fields and then refined by metadata fetched on the IO dispatcher inside lifecycleScope. onCreate
 * reads Session before anything else and closes the screen if the movie or source is missing. The
 * Play and Favorite labels are rebuilt by syncButtons from Store on create, after each favorite
 * toggle and on every resume, so saved progress shows on return from PlayerActivity.
 */
package com.dorroren.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Movie detail: poster, rating, plot, Play + Favorite. */
class MovieActivity : AppCompatActivity() {
    private lateinit var item: Item
    private lateinit var play: TextView
    private lateinit var fav: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val movie = Session.movie
        val src = Session.source
        // Returning before setContentView leaves item, play and fav uninitialised, so nothing
        // below may run unless both Session values exist.
        if (movie == null || src == null) { finish(); return }
        item = movie
        setContentView(R.layout.activity_movie)
        play = findViewById(R.id.mPlay)
        fav = findViewById(R.id.mFav)
        findViewById<ImageButton>(R.id.mClose).setOnClickListener { finish() }

        findViewById<TextView>(R.id.mTitle).text = movie.name
        // A zero rating yields an empty string that the filter drops, so year "2019", rating 6.84
        // and group "Action" give "2019 · ★ 6.8 · Action".
        findViewById<TextView>(R.id.mMeta).text = listOfNotNull(
            movie.year, if (movie.rating > 0) "★ %.1f".format(movie.rating) else "", movie.group)
            .filter { it.isNotEmpty() }.joinToString(" · ")
        findViewById<TextView>(R.id.mPlot).text = "Loading…"
        ImageLoader.load(findViewById(R.id.mPoster), movie.logo, 360, R.drawable.logo_small)

        play.setOnClickListener {
            startActivity(Intent(this, PlayerActivity::class.java))
        }
        fav.setOnClickListener { Store.toggleFav(item.key); syncButtons() }
        syncButtons()

        // Lazy-load the detailed metadata
        lifecycleScope.launch {
            try {
                // loadVodInfo runs off the main thread, and the view updates below run back on the
                // coroutine's main-thread context.
                val info = withContext(Dispatchers.IO) { Providers.loadVodInfo(src, movie) }
                findViewById<TextView>(R.id.mPlot).text = info.plot
                // Fetched values win, with year and rating falling back to the list entry; a
                // duration of "00:42:10" shows as "42:10", while "01:42:10" stays whole.
                findViewById<TextView>(R.id.mMeta).text = listOfNotNull(
                    info.year.ifEmpty { movie.year },
                    info.duration.removePrefix("00:"),
                    info.genre,
                    (if (info.rating > 0) info.rating else movie.rating).let { if (it > 0) "★ %.1f".format(it) else "" },
                    info.country
                ).filter { it.isNotEmpty() }.joinToString(" · ")
                findViewById<TextView>(R.id.mCast).text = listOfNotNull(
                    info.cast.takeIf { it.isNotEmpty() }?.let { "Cast: $it" },
                    info.director.takeIf { it.isNotEmpty() }?.let { "Director: $it" }
                ).joinToString("\n")
                if (info.backdrop.isNotEmpty()) {
                    findViewById<ImageView>(R.id.mHero).apply {
                        visibility = View.VISIBLE
                        ImageLoader.load(this, info.backdrop, 700)
                    }
                }
                // The cover replaces the poster only when the list entry had no logo, so an
                // already loaded poster is not swapped.
                if (info.cover.isNotEmpty() && movie.logo.isEmpty()) {
                    ImageLoader.load(findViewById(R.id.mPoster), info.cover, 360)
                }
                // Trailer button (just opens the YouTube app/web — we don't embed it)
                if (!Ui.isTv(this@MovieActivity) && info.trailer.matches(Regex("^[\\w-]{6,20}$"))) {
                    findViewById<TextView>(R.id.mTrailer).apply {
                        visibility = View.VISIBLE
                        setOnClickListener {
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.youtube.com/watch?v=${info.trailer}")))
                            } catch (_: Exception) { }
                        }
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so leaving the screen ends the coroutine; any other
                // failure just clears the loading text.
                if (e is CancellationException) throw e
                findViewById<TextView>(R.id.mPlot).text = ""
            }
        }
    }

    override fun onResume() { super.onResume(); syncButtons() }

    private fun syncButtons() {
        val resume = Store.progressOf(item.key)
        // The first element of the progress array is a position in ms; Resume appears only past 10
        // seconds, so 95000 shows "Resume 1:35".
        play.text = if (resume != null && resume[0] > 10_000)
            "▶  Resume ${fmt(resume[0])}" else "▶  Play"
        fav.text = if (Store.isFav(item.key)) "★  In favorites" else "☆  Favorite"
    }

    private fun fmt(ms: Long): String {
        // For 3725000 ms: s is 3725, h is 1, m is 2 and ss is 5, giving "1:02:05".
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
    }
}
