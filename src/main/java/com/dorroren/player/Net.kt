package com.dorroren.player

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP GETs with a chosen User-Agent. */
object Net {
    const val DEFAULT_UA = "DorrorenPlayer/" + BuildConfig.VERSION_NAME

    class Response(val code: Int, val stream: InputStream?, val ua: String, private val conn: HttpURLConnection) {
        fun close() { try { stream?.close() } catch (_: Exception) { }; conn.disconnect() }
    }

    /** One GET of [url]; [ua] is sent as the User-Agent, [DEFAULT_UA] when empty. */
    fun openWithUa(url: String, ua: String): Response {
        val conn = URL(url).openConnection() as HttpURLConnection
        val agent = ua.ifEmpty { DEFAULT_UA }
        conn.setRequestProperty("User-Agent", agent)
        conn.connectTimeout = 15_000; conn.readTimeout = 30_000
        val code = conn.responseCode
        return Response(code, if (code < 400) conn.inputStream else conn.errorStream, agent, conn)
    }
}
