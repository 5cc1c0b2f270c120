/*
 * Looks up a title's logo URL on TMDB's images endpoint, choosing an English logo or else the
 * first one listed. Each success is kept in memory per type and id for the life of the process. A
 * failure, a title with no logo or a missing app context gives "" and is not cached, so the next
 * call asks again.
 */
package com.lanrelin.plus.data

import com.google.gson.JsonParser
import com.lanrelin.plus.LanreLinApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap

/** A title's logo from TMDB's images (English first, then language-less); "" when it has none. */
object ContentLogoResolver {
    private val cache = ConcurrentHashMap<String, String>()

    suspend fun resolveLogo(tmdbId: String, isTv: Boolean, imdbId: String?): String = withContext(Dispatchers.IO) {
        // A key such as "tv/1399" is also the path segment of the request URL.
        val key = "${if (isTv) "tv" else "movie"}/$tmdbId"
        cache[key]?.let { return@withContext it }
        val context = LanreLinApplication.appContext ?: return@withContext ""
        val apiKey = AppDataStore.apiKeyFlow(context).first()
        // include_image_language=en,null asks only for English and language-less images.
        val url = stubUrl("https://api.themoviedb.org/3/$key/images?include_image_language=en,null")
        val logo = runCatching {
            NetworkClient.httpClient.newCall(Request.Builder().url(url).header("Authorization", "Bearer $apiKey").build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val logos = JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject.getAsJsonArray("logos")?.map { it.asJsonObject }.orEmpty()
                // A logo whose iso_639_1 is JSON null fails the English test; with no English
                // logo, the first listed is used.
                val best = logos.firstOrNull { it["iso_639_1"]?.takeIf { l -> !l.isJsonNull }?.asString == "en" } ?: logos.firstOrNull()
                best?.get("file_path")?.asString?.let { "https://image.tmdb.org/t/p/w500$it" }
            }
        }.getOrNull()
        (logo ?: "").also { if (logo != null) cache[key] = it }
    }
}
