/*
 * Fetches custom playback sources and metadata overrides for a title from ApiClient, and parses
 * the JSON replies into CustomSource and MetaOverride values. Each public suspend function
 * switches to Dispatchers.IO and returns a cached entry if it is younger than cacheTtlMs.
 * Otherwise it calls the API, parses the reply and stores the parsed value with its timestamp. A
 * null reply, a missing top-level field or any exception gives an empty list or null and leaves
 * the cache untouched, so the next call asks the API again.
 */
package com.lanrelin.plus.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Collections

/** Özel kaynakları ve içerik meta override'larını backend'den (cached) çeker. */
class CustomSourcesRepository(private val api: ApiClient = ApiClient) {

    // Cache entries pair the data with the time it was stored.
    private val sourceCache = Collections.synchronizedMap(mutableMapOf<String, Pair<List<CustomSource>, Long>>())
    private val overrideCache = Collections.synchronizedMap(mutableMapOf<String, Pair<MetaOverride, Long>>())
    /**
     * 300,000 ms is five minutes; stale entries are never removed, only overwritten by the next
     * successful fetch of the same key.
     */
    private val cacheTtlMs = 300_000L

    suspend fun fetchSources(
        tmdbId: String,
        mediaType: String,
        season: Int? = null,
        episode: Int? = null
    ): List<CustomSource> = withContext(Dispatchers.IO) {
        // Null season and episode interpolate as the text null, so a movie keys as
        // movie:603:null:null while an episode keys as tv:1399:1:2.
        val key = "$mediaType:$tmdbId:$season:$episode"
        val cached = sourceCache[key]
        if (cached != null && System.currentTimeMillis() - cached.second < cacheTtlMs) {
            return@withContext cached.first
        }

        try {
            val result = api.getCustomSources(tmdbId, mediaType, season, episode)
                ?: return@withContext emptyList()
            val arr = JSONObject(result).optJSONArray("sources")
                ?: return@withContext emptyList()
            val parsed = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val cands = buildList {
                    // A missing url_candidates array leaves the list empty; return@buildList only
                    // leaves this lambda, not the whole fetch.
                    val ca = o.optJSONArray("url_candidates") ?: return@buildList
                    for (x in 0 until ca.length()) add(ca.getString(x))
                }
                CustomSource(
                    id = o.optInt("id"),
                    label = o.optString("label"),
                    url = o.optString("url"),
                    urlCandidates = cands,
                    streamType = o.optString("stream_type", "embed"),
                    quality = o.optString("quality").takeIf { it.isNotBlank() },
                    language = o.optString("language").takeIf { it.isNotBlank() },
                    sortOrder = o.optInt("sort_order", 0)
                )
            }.sortedBy { it.sortOrder }
            // An empty sources array is cached too, unlike a null reply or a failure.
            sourceCache[key] = parsed to System.currentTimeMillis()
            parsed
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun getMetaOverride(tmdbId: String, mediaType: String): MetaOverride? =
        withContext(Dispatchers.IO) {
            // The key holds only media type and id, so one override is cached per title regardless
            // of season or episode.
            val key = "$mediaType:$tmdbId"
            val cached = overrideCache[key]
            if (cached != null && System.currentTimeMillis() - cached.second < cacheTtlMs) {
                return@withContext cached.first
            }

            try {
                val result = api.getCustomContentOverride(tmdbId, mediaType)
                    ?: return@withContext null
                val m = JSONObject(result).optJSONObject("meta_override")
                    ?: return@withContext null
                val parsed = MetaOverride(
                    title = m.optString("title").takeIf { it.isNotBlank() },
                    originalTitle = m.optString("original_title").takeIf { it.isNotBlank() },
                    overview = m.optString("overview").takeIf { it.isNotBlank() },
                    tagline = m.optString("tagline").takeIf { it.isNotBlank() },
                    posterUrl = m.optString("poster_url").takeIf { it.isNotBlank() },
                    backdropUrl = m.optString("backdrop_url").takeIf { it.isNotBlank() },
                    releaseDate = m.optString("release_date").takeIf { it.isNotBlank() },
                    runtimeMinutes = if (m.has("runtime_minutes") && !m.isNull("runtime_minutes"))
                        m.optInt("runtime_minutes") else null,
                    voteAverage = if (m.has("vote_average") && !m.isNull("vote_average"))
                        m.optDouble("vote_average") else null,
                    badgeText = m.optString("badge_text").takeIf { it.isNotBlank() },
                    genres = m.readStrings("genres"),
                    studios = m.readStrings("studios"),
                    trailers = m.readStrings("trailers"),
                    cast = m.readStrings("cast")
                )
                overrideCache[key] = parsed to System.currentTimeMillis()
                parsed
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Accepts plain strings and objects whose name is not blank, and skips any other item; for
     * example ["Drama", {"name":"Comedy"}, {"id":3}] yields Drama and Comedy.
     */
    private fun JSONObject.readStrings(field: String): List<String> {
        val arr = optJSONArray(field) ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.opt(i)
                when (item) {
                    is String -> add(item)
                    is JSONObject -> { val n = item.optString("name"); if (n.isNotBlank()) add(n) }
                }
            }
        }
    }
}
