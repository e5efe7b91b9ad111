package com.dorroren.player

import com.dorroren.player.Fixture.base
import com.dorroren.player.Fixture.xtream
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private fun failure(block: () -> Unit) = try { block(); null } catch (e: IOException) { e.message }

    @Test fun loginFailuresEachHaveTheirMessage() {
        assertEquals("Login failed: wrong username or password.", failure { Providers.xtreamLogin(Source(base, "demo", "nope")) })
        assertEquals("Account is not active (status: Disabled).", failure { Providers.xtreamLogin(Source(base, "lapsed", "lapsed1")) })
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        site.createContext("/") { ex -> "<html><body>A shop</body></html>".toByteArray().let {
            ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.write(it); ex.close() } }
        site.start()
        try {
            assertEquals("This server does not look like an Xtream Codes panel.",
                failure { Providers.xtreamLogin(Source("127.0.0.1:${site.address.port}", "demo", "demo123")) })
        } finally { site.stop(0) }
    }

    @Test fun playlistSortsEntriesByKindAndRejectsAPage() {
        val lists = Providers.loadM3u(Source(url = "$base/playlist/demo/demo123.m3u"))
        val live = lists.getValue("live")
        assertEquals(listOf("Harbour News", "Field Sport"), live.items.map { it.name })
        assertEquals(listOf("News", "Sports"), live.groups)
        assertEquals("$base/img/news.png", live.items[0].logo)
        assertEquals(listOf("Drama", "Comedy"), lists.getValue("").items.map { it.group })
        assertEquals(listOf("Night Shift S02 E01", "Night Shift S01 E02", "Night Shift S01 E01"),
            lists.getValue("series").items.map { it.name })
        assertEquals("No channels found. Is this a valid M3U playlist?", failure { Providers.loadM3u(Source(url = "$base/")) })
    }

    @Test fun xtreamListsHaveCategoryGroupsAndStreamUrls() {
        val live = Providers.loadXtream(xtream(), "live").items
        assertEquals(listOf("News", "Sports"), live.map { it.group })
        assertEquals("$base/live/demo/demo123/101.ts", live[0].url)
        assertEquals("$base/live/demo/demo123/101.m3u8",
            Providers.loadXtream(Source(base, "demo", "demo123", hls = true), "live").items[0].url)
        val movies = Providers.loadXtream(xtream(), "").items
        assertEquals(listOf("Drama", "Comedy"), movies.map { it.group })
        assertEquals("$base/movie/demo/demo123/202.mkv", movies[1].url)
        val series = Providers.loadXtream(xtream(), "series").items.single()
        assertEquals(listOf("Night Shift", "Crime", "2021"), listOf(series.name, series.group, series.year))
    }

    @Test fun epgGivesNowAndNextInEpochSeconds() {
        val now = System.currentTimeMillis() / 1000
        assertEquals(TimeZone.getTimeZone("Europe/Berlin").getOffset(now * 1000) / 1000L, Providers.serverOffset(xtream()))
        val epg = Providers.loadEpg(xtream(), "101")
        assertEquals(2, epg.size)
        assertTrue(epg[0].start <= now && now < epg[0].stop)
        assertEquals(epg[0].stop, epg[1].start)
        assertTrue(epg.all { it.title in listOf("Morning Desk", "Market Hour", "World Report") })
    }
}
