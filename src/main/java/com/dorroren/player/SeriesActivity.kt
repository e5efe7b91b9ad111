/*
 * Shows one series and its episodes for the series and source handed over in Session, then queues
 * episodes for PlayerActivity. onCreate draws the basic fields from the list item and starts a
 * coroutine that loads SeriesInfo on the IO dispatcher, refreshes metadata on the main thread,
 * then calls buildSeasons. buildSeasons rebuilds the season chips and points the adapter at one
 * season's episodes; each chip calls it again. Tapping an episode calls play, which does nothing
 * until the info has loaded. Watch progress is read from Store under keys made of the source id,
 * ":ep:" and the episode id.
 */
package com.dorroren.player

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Series detail + episode browser. Loads seasons/episodes, lets you pick a season,
// then play an episode (queue = every episode of the series, in season order).
class SeriesActivity : AppCompatActivity() {
    private var src: Source? = null; private var series: Item? = null
    /**
     * Stays null until loadSeries succeeds, so play returns early before then.
     */
    private var info: SeriesInfo? = null
    private var season = 0
    private lateinit var eps: RecyclerView; private lateinit var empty: TextView; private lateinit var seasonsBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val item = Session.series
        val source = Session.source
        src = source
        // The return skips all view setup, so the lateinit views are never touched on this path.
        if (item == null || source == null) { finish(); return }
        series = item
        setContentView(R.layout.activity_series)
        eps = findViewById(R.id.eps); empty = findViewById(R.id.sEmpty); seasonsBox = findViewById(R.id.seasons)
        eps.layoutManager = LinearLayoutManager(this); eps.adapter = adapter
        findViewById<View>(R.id.sClose).setOnClickListener { finish() }
        findViewById<TextView>(R.id.sTitle).text = item.name
        // Empty parts are filtered out first, so year "2019" with rating 7.46 gives "2019 · ★
        // 7.5", and a missing year gives just "★ 7.5".
        findViewById<TextView>(R.id.sMeta).text = listOf(item.year, if (item.rating>0) "★ %.1f".format(item.rating) else "").filter{it.isNotEmpty()}.joinToString(" · ")
        findViewById<TextView>(R.id.sPlot).text = item.plot
        ImageLoader.load(findViewById(R.id.cover), item.logo, 300)
        empty.text = "Loading…"
        lifecycleScope.launch {
            try {
                val si = withContext(Dispatchers.IO) { Providers.loadSeries(source, item) }
                info = si
                // fill in the richer metadata from the series info
                findViewById<TextView>(R.id.sPlot).text = si.plot
                // A rating of zero or less in the loaded info falls back to the list item's
                // rating.
                val rating = if (si.rating > 0) si.rating else item.rating
                // The season count is pluralised, so 1 season shows "1 season" and 3 show "3
                // seasons".
                findViewById<TextView>(R.id.sMeta).text = listOf(si.year, si.genre, if (rating>0) "★ %.1f".format(rating) else "", if (si.seasons.isNotEmpty()) "${si.seasons.size} season${if(si.seasons.size>1)"s"else""}" else "").filter{it.isNotEmpty()}.joinToString(" · ")
                findViewById<TextView>(R.id.sCast).text = listOf(if (si.cast.isNotEmpty()) "Cast: ${si.cast}" else "", if (si.director.isNotEmpty()) "Director: ${si.director}" else "").filter{it.isNotEmpty()}.joinToString("\n")
                if (si.backdrop.isNotEmpty()) { findViewById<ImageView>(R.id.sHero).apply { visibility = View.VISIBLE; ImageLoader.load(this, si.backdrop, 700) } }
                if (si.cover.isNotEmpty()) ImageLoader.load(findViewById(R.id.cover), si.cover, 300)
                // Ends the coroutine with only the message shown, so no chips are built and play
                // stays unreachable.
                if (si.seasons.isEmpty()) { empty.text = "No episodes found for this series."; return@launch }
                // open on the last season that has any watched episode
                var start = 0
                // Later matches overwrite earlier ones, so start ends as the last season with
                // stored progress: progress in seasons 0 and 2 gives 2, and no progress gives 0.
                si.seasons.forEachIndexed { i, se -> if (se.episodes.any { e -> Store.progressOf("${source.id}:ep:${e.id}") != null }) start = i }
                buildSeasons(si, start)
            } catch (e: Exception) {
                // Cancellation, for example when the activity is destroyed, is rethrown rather
                // than shown as an error.
                if (e is CancellationException) throw e
                empty.text = "⚠ ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    private fun buildSeasons(si: SeriesInfo, selected: Int) {
        // Every call rebuilds the whole row, which is how only the selected chip ends up white.
        seasonsBox.removeAllViews()
        si.seasons.forEachIndexed { i, se ->
            val t = TextView(this).apply {
                text = if (se.n > 0) "Season ${se.n}" else "Episodes"
                setBackgroundResource(R.drawable.bg_chip); setPadding(Ui.dp(context, 16), Ui.dp(context, 8), Ui.dp(context, 16), Ui.dp(context, 8)); isFocusable = true; isClickable = true
                setTextColor(if (i == selected) Color.WHITE else context.getColor(R.color.dim)); setTypeface(null, Typeface.BOLD)
                setOnClickListener { buildSeasons(si, i) }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.rightMargin = Ui.dp(context, 8) }
            }
            seasonsBox.addView(t)
        }
        season = selected
        // selected must be a valid index into si.seasons.
        adapter.items = si.seasons[selected].episodes
        adapter.notifyDataSetChanged()
        Ui.show(empty, adapter.items.isEmpty())
        // Posting waits until the list has laid out the new rows, so the first row's holder exists
        // when it asks for focus.
        eps.post { eps.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
    }

    /**
     * Rebinding refreshes the "% watched" text after returning from playback.
     */
    override fun onResume() { super.onResume(); adapter.notifyDataSetChanged() }

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<Episode> = emptyList()
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(p: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(p.context).inflate(R.layout.item_episode, p, false)
            val h = object : RecyclerView.ViewHolder(v) {}
            // The position is -1 while the adapter is being updated, so such clicks are ignored.
            v.setOnClickListener { val i = h.bindingAdapterPosition; if (i >= 0) play(items[i]) }
            return h
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val e = items[pos]
            // Episodes with no number fall back to their 1-based place in the season.
            h.itemView.findViewById<TextView>(R.id.epNum).text = (if (e.num > 0) e.num else pos + 1).toString()
            h.itemView.findViewById<TextView>(R.id.epTitle).text = e.title
            val pr = Store.progressOf("${src?.id}:ep:${e.id}")
            // Integer maths on position and length, so 450 of 1800 gives 25%; the length check
            // avoids dividing by zero.
            val prog = if (pr != null && pr[1] > 0) " · ${pr[0] * 100 / pr[1]}% watched" else ""
            // Trimming drops stray separators when one part is empty, so "" plus " · 25% watched"
            // shows "25% watched".
            h.itemView.findViewById<TextView>(R.id.epSub).text = (e.duration + prog).trim(' ', '·')
            val img = h.itemView.findViewById<ImageView>(R.id.epImg)
            if (e.img.startsWith("http")) { img.visibility = View.VISIBLE; ImageLoader.load(img, e.img, 200) } else img.visibility = View.GONE
        }
    }

    private fun play(e: Episode) {
        val si = info ?: return
        val se = series ?: return
        val id = src!!.id
        // The queue holds every season in order, not only the selected one; season 2 episode 5
        // "Pilot" is titled "S2 E5 · Pilot", and a season with n of 0 gives "E5 · Pilot".
        val list = si.seasons.flatMap { s ->
            s.episodes.map {
                Item(id, "ep", it.id, "${if (s.n > 0) "S${s.n} " else ""}E${it.num} · ${it.title}", se.name, se.logo, it.url)
            }
        }
        // If no id matches, -1 is raised to 0 so the queue starts at its first episode.
        val idx = list.indexOfFirst { it.id == e.id }.coerceAtLeast(0)
        // Session is filled before startActivity so the queue and start index are in place when
        // the player opens.
        Session.list = list; Session.index = idx
        startActivity(Intent(this, PlayerActivity::class.java))
    }
}
