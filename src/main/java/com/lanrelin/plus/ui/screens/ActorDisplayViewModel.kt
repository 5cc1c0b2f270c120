/*
 * Loads one actor's profile on the IO dispatcher and publishes its progress through a StateFlow.
 * That flow starts as Loading and ends as Success or Error. When the given id is not positive, a
 * TMDB person search by initialName picks the id first. A single person request with appended
 * credits and external ids then supplies the details, a merged filmography and the IMDb id used
 * for the Wikidata awards lookup. Failures set Error instead of throwing, and loadActorProfile can
 * be called again to retry.
 */
package com.lanrelin.plus.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ActorDisplayViewModel(
    val actorId: Int,
    val initialName: String = ""
) : ViewModel() {

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow<ActorDisplayState>(ActorDisplayState.Loading)
    val state: StateFlow<ActorDisplayState> = _state.asStateFlow()

    init {
        // Loading starts at construction, so state moves on from Loading without any caller
        // action.
        loadActorProfile()
    }

    fun loadActorProfile() {
        viewModelScope.launch(Dispatchers.IO) {
            // Resetting to Loading lets a retry show progress again after an earlier Error or
            // Success.
            _state.value = ActorDisplayState.Loading
            try {
                // ====================================================================
                // 🛠️ AUTO-SEARCH FOR ID FALLBACK (IF ID = 0 OR MISSING)
                // ====================================================================
                var resolvedId = if (actorId > 0) actorId else null
                // The search runs only when the id is missing or not positive and a name exists; a
                // blank name goes straight to the not-found Error below.
                if (resolvedId == null && initialName.isNotBlank()) {
                    try {
                        val query = initialName
                        val searchUrlStr = "https://api.themoviedb.org/3/search/person?api_key=YOUR_TMDB_API_KEY&query=${java.net.URLEncoder.encode(query, "UTF-8")}"
                        val sUrl = java.net.URL(com.lanrelin.plus.data.stubUrl(searchUrlStr))
                        val sConn = sUrl.openConnection() as java.net.HttpURLConnection
                        sConn.requestMethod = "GET"
                        sConn.connectTimeout = 8000
                        sConn.readTimeout = 8000
                        val searchBody = sConn.inputStream.bufferedReader().use { it.readText() }
                        val searchResp = com.google.gson.Gson().fromJson(searchBody, com.lanrelin.plus.data.TmdbPersonResponse::class.java)
                        // Prefers an exact case-insensitive name match, else takes the first
                        // result; for example, searching "tom hanks" picks a result named "Tom
                        // Hanks" even when it is listed second.
                        val firstMatch = searchResp.results.find { it.name.equals(initialName, ignoreCase = true) } ?: searchResp.results.firstOrNull()
                        if (firstMatch != null) {
                            resolvedId = firstMatch.id
                        }
                    } catch (e: Exception) {
                        // search failed fallback defaults to 0
                    }
                }
                // A failed or empty search leaves resolvedId null, which becomes 0 here and so
                // ends in the "Actor ID not found." error.
                resolvedId = resolvedId ?: 0

                if (resolvedId <= 0) {
                    _state.value = ActorDisplayState.Error("Actor ID not found.")
                    return@launch
                }

                val url = java.net.URL(com.lanrelin.plus.data.stubUrl("https://api.themoviedb.org/3/person/${resolvedId}?api_key=YOUR_TMDB_API_KEY&language=en-US&append_to_response=external_ids,movie_credits,tv_credits"))
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 8000

                val responseCode = connection.responseCode
                // Any non-2xx code, for example 404, becomes the error text "HTTP 404" without the
                // body being read.
                if (responseCode !in 200..299) {
                    _state.value = ActorDisplayState.Error("HTTP $responseCode")
                    return@launch
                }

                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                val details = com.google.gson.Gson().fromJson(responseText, com.lanrelin.plus.data.TmdbPersonDetails::class.java)

                if (details == null) {
                    _state.value = ActorDisplayState.Error("Failed to parse actor profile.")
                    return@launch
                }

                // Format portrait URL gracefully
                val rawProfile = details.profilePath
                // A relative path such as "/abc.jpg" becomes a full h632 image URL; a null path
                // stays null.
                val formattedProfile = rawProfile?.let { "https://image.tmdb.org/t/p/h632$it" }

                val finalDetails = details.copy(profilePath = formattedProfile)

                // Parse credits matching filmography lists
                val movies = (details.movieCredits?.cast ?: emptyList()).map { it.copy(mediaType = "movie") }
                val tvShows = (details.tvCredits?.cast ?: emptyList()).map { it.copy(mediaType = "tv") }
                // The dedupe key joins media type and id, so a movie and a show that share id 5
                // both stay ("movie_5", "tv_5"). Repeated credits for one title collapse to the
                // first one.
                val combinedFilmography = (movies + tvShows)
                    .distinctBy { (if (it.isTv || it.mediaType == "tv") "tv" else "movie") + "_${it.tmdbID}" }
                    .sortedByDescending {
                        // Sorts newest first by comparing date strings, which match date order for
                        // yyyy-MM-dd values; entries with no dates get "0000-00-00" and sink to
                        // the end.
                        it.releaseDate?.takeIf { d -> d.isNotBlank() } ?: it.firstAirDate?.takeIf { f -> f.isNotBlank() } ?: "0000-00-00"
                    }

                // Resolve IMDb ID and fetch awards from Wikidata
                val finalImdbId = details.externalIds?.imdbId
                val resolvedName = details.name.ifBlank { initialName }
                // Awards are optional: a failure here yields null rather than an Error state.
                val awardsInfo = if (resolvedName.isNotBlank()) {
                    try {
                        com.lanrelin.plus.data.WikidataService.fetchActorAwards(finalImdbId, resolvedName)
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }

                _state.value = ActorDisplayState.Success(finalDetails, combinedFilmography, awardsInfo)
            } catch (e: Exception) {
                // Catches network, parsing and other exceptions raised outside the inner handlers.
                _state.value = ActorDisplayState.Error(e.localizedMessage ?: "Failed to load actor profile from TMDB.")
            }
        }
    }
}
