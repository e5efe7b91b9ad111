package com.dorroren.player

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Full-screen player for Session.list[Session.index]; a finished item hands on to the next of the list. */
class PlayerActivity : AppCompatActivity() {
    private lateinit var src: Source
    private lateinit var video: VideoView
    private lateinit var title: TextView
    private var item: Item? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = Session.source
        if (source == null || Session.index !in Session.list.indices) { finish(); return }
        src = source
        video = VideoView(this)
        title = TextView(this).apply { setTextColor(Color.WHITE); setShadowLayer(4f, 0f, 0f, Color.BLACK)
            val p = Ui.dp(context, 16); setPadding(p, p, p, p) }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            addView(title, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })
        video.setOnCompletionListener { save(); if (Session.index + 1 < Session.list.size) play(Session.index + 1) else finish() }
        play(Session.index)
    }

    private fun play(i: Int) {
        val it = Session.list[i]
        Session.index = i; item = it
        title.text = it.name
        video.setVideoURI(Uri.parse(it.url), mapOf("User-Agent" to src.ua.ifEmpty { Net.DEFAULT_UA }))
        val resume = if (it.kind == "live") null else Store.progressOf(it.key)
        if (resume != null && resume[0] > 10_000) video.seekTo(resume[0].toInt())
        video.start()
        if (it.kind == "live" && src.url.isEmpty()) lifecycleScope.launch {
            try {
                val epg = withContext(Dispatchers.IO) { Providers.loadEpg(src, it.id) }
                val f = SimpleDateFormat("HH:mm", Locale.getDefault())
                if (item === it) title.text = (listOf(it.name) + epg.map { e -> "${f.format(Date(e.start * 1000))}  ${e.title}" })
                    .joinToString("\n")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
        }
    }

    private fun save() {
        val it = item ?: return
        if (it.kind != "live" && video.duration > 0)
            Store.saveProgress(it.key, video.currentPosition.toLong(), video.duration.toLong())
    }

    override fun onPause() { super.onPause(); if (item != null) { save(); video.pause() } }
}
