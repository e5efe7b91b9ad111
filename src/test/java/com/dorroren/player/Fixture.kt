package com.dorroren.player

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.XtreamStub

/** The stand-in provider on a free loopback port, and waits for the app's background work. */
object Fixture {
    val stub by lazy { XtreamStub(0) }
    val base get() = stub.base

    fun xtream() = Source(base, "demo", "demo123")

    fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); if (done()) return; Thread.sleep(20) }
        fail("timed out waiting for $what")
    }

    private fun frame(player: PlayerActivity) = player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    fun video(player: PlayerActivity) = frame(player).getChildAt(0) as VideoView
    fun title(player: PlayerActivity) = (frame(player).getChildAt(1) as TextView).text.toString()
}
