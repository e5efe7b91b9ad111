package com.dorroren.player

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorroren.player.Fixture.base
import com.dorroren.player.Fixture.xtream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField

/** Movie, series and player screens, with Session filled as the launcher fills it. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun movie(src: Source, item: Item) =
        Robolectric.buildActivity(MovieActivity::class.java).also {
            Session.source = src; Session.movie = item; Session.list = listOf(item); Session.index = 0
        }.setup()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test fun favoriteFlipsAndSurvivesARestart() {
        val item = Providers.loadXtream(xtream(), "").items[0]
        val m = movie(xtream(), item).get()
        assertEquals("☆  Favorite", text(m.window.decorView, R.id.mFav))
        m.findViewById<View>(R.id.mFav).performClick()
        assertEquals("★  In favorites", text(m.window.decorView, R.id.mFav))
        Store.init(RuntimeEnvironment.getApplication())
        assertTrue(Store.isFav(item.key))
    }

    @Test fun savedProgressOffersResumeAndThePlayerStartsThere() {
        val mc = movie(xtream(), Providers.loadXtream(xtream(), "").items[0])
        mc.get().findViewById<View>(R.id.mPlay).performClick()
        val pc = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(mc.get()).nextStartedActivity).setup()
        val video = Fixture.video(pc.get())
        assertEquals("$base/movie/demo/demo123/201.mp4", getField<Any>(video, "mUri").toString())
        shadowOf(video).setDuration(5_400_000); video.seekTo(3_725_000)
        pc.pause()
        mc.pause().resume()
        assertEquals("▶  Resume 1:02:05", text(mc.get().window.decorView, R.id.mPlay))
        mc.get().findViewById<View>(R.id.mPlay).performClick()
        val again = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(mc.get()).nextStartedActivity).setup().get()
        assertEquals(3_725_000, Fixture.video(again).currentPosition)
    }

    @Test fun failedMovieLoadClearsLoadingAndAMovieWithNoPosterShowsThePlaceholder() {
        val playlist = Source(url = "$base/playlist/demo/demo123.m3u")
        val m = movie(playlist, Item(playlist.id, "", "x", "Home Video", "Other", "", "$base/movie/x.mp4")).get()
        Fixture.waitFor("the failed load") { text(m.window.decorView, R.id.mPlot) == "" }
        val poster = (m.findViewById<ImageView>(R.id.mPoster).drawable as BitmapDrawable).bitmap
        assertEquals(poster.width * 3, poster.height * 2)
    }

    @Test fun seriesOpensOnLastWatchedSeasonAndEpisodesPlayInTurn() {
        val src = xtream()
        Store.saveProgress("${src.id}:ep:3021", 750_000, 3_000_000)
        Session.source = src; Session.series = Providers.loadXtream(src, "series").items[0]
        val s = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        val seasons = s.findViewById<LinearLayout>(R.id.seasons)
        val eps = s.findViewById<RecyclerView>(R.id.eps)
        Fixture.waitFor("the seasons") { seasons.childCount == 2 && eps.findViewHolderForAdapterPosition(0) != null }
        assertEquals("Cast: Ed Cole\nDirector: Fay Ng", text(s.window.decorView, R.id.sCast))
        assertEquals("Season 2", (seasons.getChildAt(1) as TextView).text.toString())
        val row = eps.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("Return", "00:50:00 · 25% watched"), listOf(text(row, R.id.epTitle), text(row, R.id.epSub)))

        seasons.getChildAt(0).performClick()
        Fixture.waitFor("season 1") { eps.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Alibi", text(eps.findViewHolderForAdapterPosition(1)!!.itemView, R.id.epTitle))
        eps.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf("S1 E1 · Pilot", "S1 E2 · Alibi", "S2 E1 · Return"), Session.list.map { it.name })
        val pc = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(s).nextStartedActivity).setup()
        val video = Fixture.video(pc.get())
        shadowOf(video).onCompletionListener.onCompletion(null)
        assertEquals("S1 E2 · Alibi", Fixture.title(pc.get()))
        assertEquals("$base/series/demo/demo123/3012.mkv", getField<Any>(video, "mUri").toString())
        shadowOf(video).onCompletionListener.onCompletion(null)
        shadowOf(video).onCompletionListener.onCompletion(null)
        assertTrue(pc.get().isFinishing)
    }
}
