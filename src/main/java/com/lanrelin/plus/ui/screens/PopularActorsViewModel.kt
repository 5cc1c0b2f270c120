/*
 * Holds the people shown on the actors screen: popular people from TMDB at creation, replaced by
 * search results as the query changes. Both loaders run on Dispatchers.IO in viewModelScope and
 * share fetchJob, so starting either one cancels any request still in flight. Each loader sets
 * isLoading, reads the whole JSON body, parses it with Gson into TmdbPersonResponse and publishes
 * results only while its coroutine is still active.
 */
package com.lanrelin.plus.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.TmdbPerson
import com.lanrelin.plus.data.TmdbPersonResponse
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PopularActorsViewModel : ViewModel() {
    private val _actors = MutableStateFlow<List<TmdbPerson>>(emptyList())
    val actors: StateFlow<List<TmdbPerson>> = _actors.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Tracks the single running request, so a newer load can cancel an older one before it
     * overwrites newer results.
     */
    private var fetchJob: Job? = null

    init {
        // Starts the first load on construction, which is why isLoading begins as true.
        fetchPopularActors()
    }

    fun fetchPopularActors() {
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch(Dispatchers.IO) {
            _isLoading.value = true
            try {
                val apiKey = "YOUR_TMDB_API_KEY"
                val endpoint = "https://api.themoviedb.org/3/person/popular?api_key=$apiKey&language=en-US&page=1"
                val conn = URL(com.lanrelin.plus.data.stubUrl(endpoint)).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                // Reading inputStream sends the request; a timeout or error status throws into the
                // catch below.
                val jsonResponse = conn.inputStream.bufferedReader().use { it.readText() }
                val actorsResponse = Gson().fromJson(jsonResponse, TmdbPersonResponse::class.java)
                
                // Show the popular actors in random order
                if (isActive) _actors.value = actorsResponse.results.shuffled()
            } catch (e: Exception) {
                // On failure the current list is kept
            } finally {
                // Guarded so a cancelled job does not clear the loading flag that the replacing
                // job has just set.
                if (isActive) _isLoading.value = false
            }
        }
    }

    fun searchActors(query: String) {
        // The query is stored even when blank, so the search field keeps what was typed.
        _searchQuery.value = query
        // A blank query such as "  " goes back to the popular list instead of searching.
        if (query.isBlank()) {
            fetchPopularActors()
            return
        }

        fetchJob?.cancel()
        fetchJob = viewModelScope.launch(Dispatchers.IO) {
            _isLoading.value = true
            try {
                val apiKey = "YOUR_TMDB_API_KEY"
                // For example, "Tom Hanks" is encoded as "Tom+Hanks".
                val encodedQuery = URLEncoder.encode(query, "UTF-8")
                val endpoint = "https://api.themoviedb.org/3/search/person?api_key=$apiKey&language=en-US&query=$encodedQuery&page=1"
                val conn = URL(com.lanrelin.plus.data.stubUrl(endpoint)).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                val jsonResponse = conn.inputStream.bufferedReader().use { it.readText() }
                val actorsResponse = Gson().fromJson(jsonResponse, TmdbPersonResponse::class.java)
                // Search results keep the server's order, unlike the shuffled popular list.
                if (isActive) _actors.value = actorsResponse.results
            } catch (e: Exception) {
                // On failure the current list is kept
            } finally {
                if (isActive) _isLoading.value = false
            }
        }
    }
}
