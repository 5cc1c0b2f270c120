package com.lanrelin.plus.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads custom sources from the backend and keeps them in an in-memory cache,
 * keyed by (mediaType, tmdbId, season, episode), for [CACHE_TTL_MS].
 */
object CustomPlaybackSource {

    private const val CACHE_TTL_MS = 5 * 60 * 1000L // 5 minutes

    /**
     * Values are (result, time stored in epoch milliseconds).
     */
    private val cache = ConcurrentHashMap<String, Pair<Pair<Boolean, List<CustomSource>>, Long>>()

    /**
     * Fetches custom sources from the backend API.
     *
     * @param tmdbId TMDB movie or TV show ID
     * @param isTv true if this is a TV show (sent as media type "tv" instead of "movie")
     * @param season TV season number (null for movies)
     * @param episode TV episode number (null for movies)
     * @return Pair of (true if the backend reports custom sources and at least one was parsed,
     *         list of sources in response order); (false, empty) on any failure
     */
    suspend fun getSources(
        tmdbId: Long,
        isTv: Boolean,
        season: Int? = null,
        episode: Int? = null
    ): Pair<Boolean, List<CustomSource>> = withContext(Dispatchers.IO) {
        val mediaType = if (isTv) "tv" else "movie"
        // Null season or episode appear as "null", e.g. "movie:550:null:null".
        val cacheKey = "$mediaType:$tmdbId:$season:$episode"

        // Check cache
        cache[cacheKey]?.let { (cached, timestamp) ->
            if (System.currentTimeMillis() - timestamp < CACHE_TTL_MS) {
                return@withContext cached
            }
        }

        try {
            // Fetch from backend
            val response = ApiClient.getCustomSources(tmdbId.toString(), mediaType, season, episode)
                ?: return@withContext Pair(false, emptyList())

            val json = JSONObject(response)
            val hasCustomSources = json.optBoolean("has_custom_sources", false)
            val sourcesArray = json.optJSONArray("sources") ?: return@withContext Pair(false, emptyList())

            val sources = mutableListOf<CustomSource>()
            for (i in 0 until sourcesArray.length()) {
                // A malformed element throws into the catch, so one bad entry fails the whole
                // response.
                val src = sourcesArray.getJSONObject(i)
                // The fallback label is 1-based: the second entry becomes "Custom Server 2".
                val label = src.optString("label", "Custom Server ${i + 1}")
                // A blank or absent quality becomes null.
                val quality: String? = src.optString("quality").ifBlank { null }
                val urlCandidates = mutableListOf<String>()
                val candidatesArr = src.optJSONArray("url_candidates")
                if (candidatesArr != null) {
                    for (j in 0 until candidatesArr.length()) {
                        urlCandidates.add(candidatesArr.getString(j))
                    }
                }

                // Quality, when present, is appended to the label
                val fullLabel = if (!quality.isNullOrBlank()) "$label · $quality" else label

                sources.add(
                    CustomSource(
                        id = src.optInt("id"),
                        label = fullLabel,
                        url = src.optString("url", ""),
                        urlCandidates = urlCandidates,
                        streamType = src.optString("stream_type", "embed"),
                        quality = quality,
                        language = src.optString("language").ifBlank { null },
                        sortOrder = i
                    )
                )
            }

            // Both the backend flag and at least one parsed source are needed to report true.
            val result = Pair(hasCustomSources && sources.isNotEmpty(), sources)

            // Cache the result
            cache[cacheKey] = Pair(result, System.currentTimeMillis())

            return@withContext result

        } catch (e: Exception) {
            // Failures are not cached, so they are retried on the next call.
            return@withContext Pair(false, emptyList<CustomSource>())
        }
    }
}
