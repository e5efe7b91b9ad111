package com.dorroren.player

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Start: sign in to one provider, then browse its live channels, movies and series. */
class MainActivity : AppCompatActivity() {
    private var src: Source? = null
    private var playlist: Map<String, ListData> = emptyMap()
    private var shown: List<Item> = emptyList()
    private lateinit var status: TextView
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status); list = findViewById(R.id.list)
        findViewById<View>(R.id.signIn).setOnClickListener { signIn() }
        findViewById<View>(R.id.live).setOnClickListener { show("live") }
        findViewById<View>(R.id.movies).setOnClickListener { show("") }
        findViewById<View>(R.id.series).setOnClickListener { show("series") }
        list.setOnItemClickListener { _, _, i, _ -> open(i) }
    }

    private fun field(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun signIn() {
        val url = field(R.id.server); val user = field(R.id.user); val pass = field(R.id.pass)
        src = null; playlist = emptyMap(); fill(emptyList())
        status.text = "Signing in…"
        lifecycleScope.launch {
            try {
                val p = Providers.fromM3uUrl(url)
                val source = when {
                    url.isEmpty() -> throw java.io.IOException("Enter a server or playlist URL.")
                    p != null -> Source(p.server, p.username, p.password, hls = p.hls)
                    user.isNotEmpty() && pass.isNotEmpty() -> Source(url, user, pass)
                    else -> Source(url = url)
                }
                if (source.url.isEmpty()) {
                    val login = withContext(Dispatchers.IO) { Providers.xtreamLogin(source) }
                    source.ua = login.ua; status.text = login.status
                } else {
                    playlist = withContext(Dispatchers.IO) { Providers.loadM3u(source) }
                    fun n(kind: String) = playlist[kind]?.items?.size ?: 0
                    status.text = "${n("live")} live · ${n("")} movies · ${n("series")} series"
                }
                src = source
            } catch (e: Exception) { failed(e) }
        }
    }

    private fun show(kind: String) {
        val source = src ?: return
        lifecycleScope.launch {
            try {
                fill(if (source.url.isNotEmpty()) playlist[kind]?.items ?: emptyList()
                     else withContext(Dispatchers.IO) { Providers.loadXtream(source, kind) }.items)
            } catch (e: Exception) { failed(e) }
        }
    }

    private fun failed(e: Exception) {
        if (e is CancellationException) throw e
        status.text = "⚠ ${e.message ?: e.javaClass.simpleName}"
    }

    private fun fill(items: List<Item>) {
        shown = items
        list.adapter = SimpleAdapter(this, items.map { mapOf("name" to it.name, "group" to it.group) },
            android.R.layout.simple_list_item_2, arrayOf("name", "group"), intArrayOf(android.R.id.text1, android.R.id.text2))
    }

    private fun open(i: Int) {
        val it = shown[i]; val source = src ?: return
        Session.source = source
        val screen = when {
            it.kind == "live" -> { Session.list = shown; Session.index = i; PlayerActivity::class.java }
            it.kind == "series" && source.url.isEmpty() -> { Session.series = it; SeriesActivity::class.java }
            else -> { Session.movie = it; Session.list = listOf(it); Session.index = 0; MovieActivity::class.java }
        }
        startActivity(Intent(this, screen))
    }
}
