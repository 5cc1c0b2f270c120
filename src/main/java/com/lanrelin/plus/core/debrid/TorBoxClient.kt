/*
 * Fetches a TorBox account profile using a bearer API key and an injected OkHttp client, which
 * defaults to the one built by DohDns. getUserInfo runs the blocking call on the IO dispatcher and
 * returns a failed Result, rather than throwing, for a blank key, an HTTP error, a missing data
 * object or a caught exception.
 */
package com.lanrelin.plus.core.debrid

import com.lanrelin.plus.core.network.DohDns
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Client for the TorBox API using OkHttp directly.
 * The user profile is read from the "data" object of the response.
 */
class TorBoxClient(
    private val httpClient: OkHttpClient = DohDns.createOkHttpClient()
) {
    suspend fun getUserInfo(apiKey: String): Result<TorBoxUserData> = withContext(Dispatchers.IO) {
        // Blank or whitespace-only keys are rejected before any request is built.
        if (apiKey.isBlank()) return@withContext Result.failure(IllegalArgumentException("Empty API key"))
        try {
            val request = Request.Builder()
                .url("https://api.torbox.app/v1/api/user/me")
                .header("Authorization", "Bearer $apiKey")
                .get()
                .build()
            // use closes the response whichever branch produces the Result.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body becomes an empty string, which JSONObject rejects with an
                    // exception caught below.
                    val json = JSONObject(response.body?.string() ?: "")
                    val dataObj = json.optJSONObject("data")
                    if (dataObj != null) {
                        // Missing email and plan fields fall back to their defaults, while
                        // customer is null when the field is absent or JSON null.
                        Result.success(
                            TorBoxUserData(
                                email = dataObj.optString("email", ""),
                                plan = dataObj.optInt("plan", 0),
                                customer = if (!dataObj.isNull("customer")) dataObj.optString("customer") else null
                            )
                        )
                    } else {
                        Result.failure(IOException("No TorBox user data"))
                    }
                } else {
                    Result.failure(IOException("Failed to fetch TorBox user: HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            // Network and JSON parsing exceptions end here as a failed Result instead of reaching
            // the caller.
            Result.failure(e)
        }
    }
}
