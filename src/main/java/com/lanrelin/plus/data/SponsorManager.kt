/*
 * Fetches the sponsor list over HTTP on a background IO coroutine and publishes it through a
 * read-only StateFlow that starts as an empty list. Callers start a fetch with loadSponsors and
 * observe sponsors for the result; a failed or empty fetch leaves the previously published list in
 * place.
 */
package com.lanrelin.plus.data

import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

object SponsorManager {
    private val scope = CoroutineScope(Dispatchers.IO)

    private val _sponsors = MutableStateFlow<List<SponsorItem>>(emptyList())
    val sponsors: StateFlow<List<SponsorItem>> = _sponsors.asStateFlow()

    private val gson = Gson()
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun loadSponsors() {
        scope.launch {
            try {
                val request = Request.Builder()
                    .url(stubUrl("https://www.app-host.example/s/sponsors/sponsors.php"))
                    .get()
                    .build()
                // execute blocks the calling thread, which is why the work runs inside the IO
                // scope.
                val response = httpClient.newCall(request).execute()
                val body = response.body?.string()
                // A null or blank body, null parsed data or a missing sponsors field all leave the
                // current list unchanged.
                if (body.isNullOrBlank()) return@launch
                val data = gson.fromJson(body, SponsorApiResponse::class.java)
                if (data?.sponsors != null) {
                    _sponsors.value = data.sponsors
                }
            } catch (e: Exception) {
                // Network and parse errors are only logged, never rethrown to callers.
                Log.e("SponsorManager", "Failed to load sponsors: ${e.message}")
            }
        }
    }
}
