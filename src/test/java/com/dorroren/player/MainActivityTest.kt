package com.dorroren.player

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.dorroren.player.Fixture.base
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField

/** The app from its launcher, against the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun signIn(server: String, user: String = "", pass: String = ""): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.server).setText(server)
        a.findViewById<EditText>(R.id.user).setText(user)
        a.findViewById<EditText>(R.id.pass).setText(pass)
        a.findViewById<View>(R.id.signIn).performClick()
        Fixture.waitFor("sign-in") { status(a) != "Signing in…" }
        return a
    }

    private fun status(a: MainActivity) = a.findViewById<TextView>(R.id.status).text.toString()

    /** Shows one list and taps its row [i]; gives the screen that the tap starts. */
    private fun tap(a: MainActivity, button: Int, i: Int): Intent {
        a.findViewById<View>(button).performClick()
        val list = a.findViewById<ListView>(R.id.list)
        Fixture.waitFor("the list") { (list.adapter?.count ?: 0) > i }
        list.performItemClick(null, i, 0)
        return shadowOf(a).nextStartedActivity
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun xtreamSignInListsMoviesAndOpensOne() {
        val a = signIn(base, "demo", "demo123")
        assertEquals("Active · expires 2030-01-01 · connections 0/2", status(a))
        val m = Robolectric.buildActivity(MovieActivity::class.java, tap(a, R.id.movies, 0)).setup().get()
        val poster = m.findViewById<ImageView>(R.id.mPoster)
        Fixture.waitFor("the movie's detail") { text(m, R.id.mPlot) == "Two brothers drive across the country." }
        assertEquals("2019 · 01:52:00 · Drama · ★ 7.4 · Ireland", text(m, R.id.mMeta))
        assertEquals("Cast: Ann Lee, Bo Tran\nDirector: Cy Moss", text(m, R.id.mCast))
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.mTrailer).visibility)
        val hero = m.findViewById<ImageView>(R.id.mHero)
        assertEquals(View.VISIBLE, hero.visibility)
        Fixture.waitFor("the poster and backdrop") {
            listOf(poster, hero).all { (it.drawable as? BitmapDrawable)?.bitmap?.width == 64 }
        }
    }

    @Test fun pastedLinkSignsInAsXtreamAndLiveShowsNowAndNext() {
        val a = signIn("$base/get.php?username=demo&password=demo123&type=m3u_plus&output=m3u8")
        assertEquals("Active · expires 2030-01-01 · connections 0/2", status(a))
        val p = Robolectric.buildActivity(PlayerActivity::class.java, tap(a, R.id.live, 0)).setup().get()
        assertEquals("$base/live/demo/demo123/101.m3u8", getField<Any>(Fixture.video(p), "mUri").toString())
        Fixture.waitFor("now/next") { Fixture.title(p).lines().size == 3 }
        val lines = Fixture.title(p).lines()
        assertEquals("Harbour News", lines[0])
        assertTrue(lines.drop(1).all { it.matches(Regex("\\d\\d:\\d\\d  (Morning Desk|Market Hour|World Report)")) })
    }

    @Test fun playlistSignInPlaysALiveEntry() {
        val a = signIn("$base/playlist/demo/demo123.m3u")
        assertEquals("2 live · 2 movies · 3 series", status(a))
        val p = Robolectric.buildActivity(PlayerActivity::class.java, tap(a, R.id.live, 1)).setup().get()
        val video = Fixture.video(p)
        assertEquals("$base/live/demo/demo123/102.ts", getField<Any>(video, "mUri").toString())
        assertEquals(mapOf("User-Agent" to Net.DEFAULT_UA), getField<Map<String, String>>(video, "mHeaders"))
    }

    @Test fun failedSignInsShowTheirReason() {
        assertEquals("⚠ Enter a server or playlist URL.", status(signIn("")))
        assertEquals("⚠ Login failed: wrong username or password.", status(signIn(base, "demo", "nope")))
    }
}
