/*
 * Downloads the ads payload with a single GET and returns the body as text, or null if opening,
 * requesting or reading throws, which includes error statuses that make inputStream throw.
 */
package com.lanrelin.plus.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun getAdsBody(): String? {
    return try {
        val url = URL("https://ads.streamhub.example/api/ads.php")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
        reader.use { it.readText() }
    } catch (e: Exception) {
        null
    }
}
