/*
 * Builds the upcoming section by merging a proxy feed with the TMDB upcoming endpoint, then
 * keeping only entries dated after today, earliest first. The proxy JSON is parsed with Gson and
 * its image URLs are cut back to bare paths. The TMDB call runs only when the UI state holds an
 * API key. Each source falls back to an empty list on failure, so either one alone can still fill
 * the section.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TmdbMovieResponse
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UpcomingSectionFetcher(private val model: MainViewModel) {

    suspend operator fun invoke(): List<TmdbMovie> {
        return try {
            val key = model._uiState.value.apiKey
            // Today's date is formatted in the device time zone, and entries dated exactly today
            // are excluded because the later comparison is strictly greater.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

            val json = ApiClient.getUpcoming()
            // A null or blank body, or a literal empty array, skips parsing entirely.
            val proxyList: List<TmdbMovie> = if (!json.isNullOrBlank() && json != "[]") {
                try {
                    val resp = Gson().fromJson(json, TmdbMovieResponse::class.java)
                    // Strip full image URLs back to bare TMDB paths
                    resp.results.map { mv ->
                        mv.copy(
                            posterPath    = mv.posterPath?.removePrefix("https://image.tmdb.org/t/p/w500")?.removePrefix("https://image.tmdb.org/t/p/original")?.removePrefix("https://image.tmdb.org/t/p/w780")?.removePrefix("https://image.tmdb.org/t/p/w342"),
                            backdropPath  = mv.backdropPath?.removePrefix("https://image.tmdb.org/t/p/w780")?.removePrefix("https://image.tmdb.org/t/p/original")?.removePrefix("https://image.tmdb.org/t/p/w500"),
                            mediaType     = mv.mediaType ?: "movie",
                        )
                    }
                } catch (e: Exception) {
                    android.util.Log.e("MainViewModel", "Failed to parse proxy upcoming JSON: ${e.message}")
                    emptyList()
                }
            } else {
                emptyList()
            }

            val tmdbList = if (key.isNullOrBlank()) emptyList<TmdbMovie>() else try {
                NetworkClient.tmdbApi.getUpcomingMovies("Bearer $key", 1).results
            } catch (_: Throwable) { emptyList() }

            // Proxy entries come first, so when both sources share a tmdbID the proxy copy is
            // kept.
            val combined = (proxyList + tmdbList).distinctBy { it.tmdbID }

            android.util.Log.d("MainViewModel", "Upcoming raw count: ${combined.size}")
            // ISO dates compare correctly as strings
            val filtered = combined
                .filter { mv ->
                    val dateStr = mv.releaseDate ?: mv.firstAirDate
                    // The release date takes precedence over the first air date, so an entry dated
                    // one day after today passes, one dated today does not, and undated entries
                    // are dropped.
                    !dateStr.isNullOrBlank() && dateStr > today
                }
                .sortedBy { mv -> mv.releaseDate ?: mv.firstAirDate ?: "9999" }
            
            android.util.Log.d("MainViewModel", "Upcoming filtered count (after $today): ${filtered.size}")
            filtered
        } catch (_: Throwable) { emptyList() }
    }
}
