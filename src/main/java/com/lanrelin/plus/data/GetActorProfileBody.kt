/*
 * Fetches an actor profile by numeric id with a plain HttpURLConnection GET and returns the raw
 * body only when the request succeeds and the body looks like a successful JSON reply; otherwise
 * it returns null and logs any exception.
 */
package com.lanrelin.plus.data

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun getActorProfileBody(actorId: Int): String? {
    // Ids of zero or below return null without a network call.
    if (actorId <= 0) return null
    val fullUrl = "https://www.streamhub.example/s/actors/index.php?id=$actorId"
    return try {
        val connection = URL(fullUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.requestMethod = "GET"
        connection.doInput = true

        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = BufferedReader(InputStreamReader(stream!!, Charsets.UTF_8)).use { it.readText() }
        if (code !in 200..299) return null

        val trimmed = text.trim()
        // Rejects HTML pages and any body lacking the literal "success":true; the untrimmed text
        // is what gets returned.
        if (trimmed.startsWith("<") || !trimmed.contains("\"success\":true")) return null
        text
    } catch (e: Exception) {
        Log.e("ApiClient", "Error fetching actor profile from $fullUrl", e)
        null
    }
}
