/*
 * Fetches title lists over HTTP and turns them into TmdbMovie objects. Featured content comes from
 * a backend endpoint: its JSON "items" array is read as ImdbFeaturedItem records, each is passed
 * through normalizeImdbItem, and the results go into a cache held in this singleton and shared by
 * every caller. Title search first queries the IMDb suggestion endpoint and builds each TmdbMovie
 * by hand from its short field names. Only when that stage yields no usable entry or throws does
 * search ask the backend search endpoint, which reuses the featured parsing path. Both public
 * methods are suspend functions that run their blocking network calls on Dispatchers.IO.
 */
package com.lanrelin.plus.repository

import android.util.Log
import com.lanrelin.plus.data.ExternalIds
import com.lanrelin.plus.data.ImdbFeaturedItem
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.normalizeImdbItem
import com.lanrelin.plus.data.stubUrl
import com.google.gson.Gson
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ImdbFeaturedRepository {
    private const val FEATURED_URL = "https://www.moviebackend.example/imdb/featured.php"
    private const val SEARCH_BACKEND_URL = "https://www.moviebackend.example/imdb/search.php"
    private const val TAG = "ImdbFeaturedRepo"
    
    // In-memory cache with a 5-minute TTL (300,000 ms)
    private var cachedItems: List<TmdbMovie>? = null
    /**
     * Together with cachedItems, this marks when the last non-empty featured fetch succeeded; 0
     * means no fetch has succeeded yet.
     */
    private var lastFetchTimestamp = 0L
    private const val CACHE_DURATION_MS = 5 * 60 * 1000L

    /**
     * Fetches active featured items from the backend and maps them into TmdbMovie models.
     * Results are kept in a short-lived memory cache.
     */
    suspend fun getFeaturedContent(limit: Int = 20, forceRefresh: Boolean = false): List<TmdbMovie> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // A cache hit needs a non-null cache younger than the TTL. For example, fetched at
        // 1,000,000 ms and now 1,250,000 ms gives an age of 250,000 < 300,000, so no request is
        // made. The cache holds whatever the last successful fetch returned, so asking for a
        // larger limit than that fetch used returns at most the cached size.
        if (!forceRefresh && cachedItems != null && (now - lastFetchTimestamp < CACHE_DURATION_MS)) {
            Log.d(TAG, "Returning ${cachedItems?.size} items from 5-minute memory cache.")
            return@withContext cachedItems!!.take(limit)
        }

        try {
            // The request asks for limit items with the active and include_cast flags set, and the
            // address goes through stubUrl before the connection opens.
            val url = URL(stubUrl("$FEATURED_URL?limit=$limit&active=1&include_cast=1"))
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            
            // A non-2xx status is only logged and falls through to the cache fallback at the end.
            if (conn.responseCode in 200..299) {
                val reader = InputStreamReader(conn.inputStream)
                val typeToken = object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type
                // The finally block closes the reader and disconnects even when Gson throws; that
                // exception then reaches the outer catch.
                val rawMap: Map<String, Any> = try {
                    Gson().fromJson(reader, typeToken)
                } finally {
                    reader.close()
                    conn.disconnect()
                }
                // The body is first read as a generic map so only the "items" value is kept.
                // Turning that value back into JSON and parsing it again lets Gson build a typed
                // ImdbFeaturedItem list from just that subtree, and a missing "items" gives an
                // empty list.
                val itemsRaw = rawMap.get("items")
                
                val imdbItems: List<ImdbFeaturedItem> = if (itemsRaw != null) {
                    val jsonTree = Gson().toJson(itemsRaw)
                    val listTypeToken = object : com.google.gson.reflect.TypeToken<List<ImdbFeaturedItem>>() {}.type
                    Gson().fromJson(jsonTree, listTypeToken) ?: emptyList()
                } else {
                    emptyList()
                }
                
                val fresh = imdbItems.map { normalizeImdbItem(it) }
                // An empty result leaves the previous cache and its timestamp untouched, but the
                // empty list is still returned to this caller.
                if (fresh.isNotEmpty()) {
                    cachedItems = fresh
                    lastFetchTimestamp = now
                }
                return@withContext fresh.take(limit)
            } else {
                Log.w(TAG, "featured.php returned HTTP status code: ${conn.responseCode}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Silent error fetching featured.php", e)
        }
        
        // Return older cache if active network fails
        return@withContext cachedItems?.take(limit) ?: emptyList()
    }

    /**
     * Searches IMDb titles, first through the IMDb suggestion API and then,
     * if that yields nothing, through the backend search.php.
     */
    suspend fun searchImdbTitles(query: String): List<TmdbMovie> = withContext(Dispatchers.IO) {
        val cleanQuery = query.trim()
        // A blank or whitespace-only query returns an empty list without touching the network.
        if (cleanQuery.isBlank()) return@withContext emptyList()

        try {
            // For "Star Wars": lowercasing gives "star wars", URLEncoder gives "star+wars", and
            // the replace gives "star%20wars". The path segment uses "s", the first character of
            // the lowercased query; the "a" fallback cannot occur because blank queries already
            // returned.
            val encodedQuery = URLEncoder.encode(cleanQuery.lowercase(Locale.ROOT), "UTF-8").replace("+", "%20")
            val firstChar = cleanQuery.lowercase(Locale.ROOT).firstOrNull()?.toString() ?: "a"
            val imdbApiUrl = "https://v3.sg.media-imdb.com/suggestion/$firstChar/$encodedQuery.json"
            val conn = URL(stubUrl(imdbApiUrl)).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
            )
            conn.connectTimeout = 6000
            conn.readTimeout = 6000

            if (conn.responseCode in 200..299) {
                val responseText = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Suggestions are read from the "d" array; if it is absent or empty, the code
                // moves on to the backend search.
                val itemsArray = JSONObject(responseText).optJSONArray("d")
                if (itemsArray != null && itemsArray.length() > 0) {
                    val parsedResults = mutableListOf<TmdbMovie>()
                    for (i in 0 until itemsArray.length()) {
                        // An entry is skipped when it is not an object, when its id does not start
                        // with "tt", or when its "l" title is blank.
                        val itemObj = itemsArray.optJSONObject(i) ?: continue
                        val imdbId = itemObj.optString("id", "")
                        if (!imdbId.startsWith("tt")) continue
                        val title = itemObj.optString("l", "")
                        if (title.isBlank()) continue

                        val qid = itemObj.optString("qid", "").lowercase(Locale.ROOT)
                        val q = itemObj.optString("q", "").lowercase(Locale.ROOT)
                        // The qid is compared after lowercasing, so "tvSeries" becomes "tvseries"
                        // and matches; otherwise the "q" label is checked for TV phrases, and
                        // anything else counts as a movie.
                        val isTvShow = qid == "tvseries" || qid == "tvminiseries" || qid == "tvspecial" ||
                            q.contains("tv series") || q.contains("tv mini-series") ||
                            q.contains("tv show") || q.contains("tv special")

                        val imageUrl = itemObj.optJSONObject("i")?.optString("imageUrl", "")
                        val year = itemObj.optInt("y", 0)
                        val yearRange = itemObj.optString("yr", "")
                        // A positive "y" wins; otherwise "yr" is used. For example, a missing "y"
                        // with "yr" set to "2010-2015" gives "2010-2015", and if both are missing
                        // the result is an empty string.
                        val yearStr = if (year > 0) year.toString() else yearRange
                        val castSnippet = itemObj.optString("s", "")

                        // Numeric IMDb ids are stored negated; otherwise fall back to the id's hash
                        val numericId = imdbId.removePrefix("tt").toLongOrNull()?.let { -it }
                            ?: abs(imdbId.hashCode().toLong())

                        // For TV entries the title goes to name and the year to firstAirDate; for
                        // movies they go to title and releaseDate. The same image URL fills both
                        // poster and backdrop, and the "s" snippet becomes the overview with a
                        // "Cast: " prefix.
                        val movieObj = TmdbMovie(
                            tmdbID = numericId,
                            title = if (isTvShow) null else title,
                            name = if (isTvShow) title else null,
                            overview = if (castSnippet.isNotBlank()) "Cast: $castSnippet" else null,
                            posterPath = imageUrl?.takeIf { it.isNotBlank() },
                            backdropPath = imageUrl?.takeIf { it.isNotBlank() },
                            releaseDate = if (!isTvShow) yearStr else null,
                            firstAirDate = if (isTvShow) yearStr else null,
                            mediaType = if (isTvShow) "tv" else "movie",
                            voteAverage = 8.0,
                            voteCount = 1000,
                            externalIds = ExternalIds(imdbId)
                        )
                        parsedResults.add(movieObj)
                    }
                    // If every entry was skipped, control falls through to the backend search.
                    if (parsedResults.isNotEmpty()) {
                        return@withContext parsedResults
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure in the first stage, including malformed JSON, is logged and then falls
            // through to the backend search.
            Log.w(TAG, "Direct IMDb Suggestion API error for query: $cleanQuery", e)
        }
        
        try {
            // The backend gets the trimmed query in its original case, encoded by URLEncoder so
            // spaces become "+".
            val encodedQuery = URLEncoder.encode(cleanQuery, "UTF-8")
            val url = URL(stubUrl("$SEARCH_BACKEND_URL?action=search&q=$encodedQuery"))
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            
            if (conn.responseCode in 200..299) {
                val reader = InputStreamReader(conn.inputStream)
                val typeToken = object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type
                val rawMap: Map<String, Any> = try {
                    Gson().fromJson(reader, typeToken)
                } finally {
                    reader.close()
                    conn.disconnect()
                }
                val itemsRaw = rawMap.get("items")
                
                val imdbItems: List<ImdbFeaturedItem> = if (itemsRaw != null) {
                    val jsonTree = Gson().toJson(itemsRaw)
                    val listTypeToken = object : com.google.gson.reflect.TypeToken<List<ImdbFeaturedItem>>() {}.type
                    Gson().fromJson(jsonTree, listTypeToken) ?: emptyList()
                } else {
                    emptyList()
                }
                
                // The backend result is returned even when empty, and search results are never
                // written to the featured cache.
                return@withContext imdbItems.map { normalizeImdbItem(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error searching IMDb titles via backend: $cleanQuery", e)
        }
        // Reached after a non-2xx backend status or an exception, so the caller gets an empty
        // list.
        return@withContext emptyList()
    }
}
