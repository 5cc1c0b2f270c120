/*
 * Loads videos for a search query from the repository and exposes them to the screen as a
 * VideosUiState flow. loadVideos resets the collected list, cancels any running load, then
 * publishes Loading followed by Empty or Success. loadMoreVideos adds results from a derived
 * query, but only while a Success state is showing. allVideosList is shared by both paths and is
 * the source of every published list. Construction starts a first load at once.
 */
package com.lanrelin.plus.ui.videos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.FootballRepository
import com.lanrelin.plus.model.VideoItemDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VideosViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = FootballRepository(application.applicationContext)

    private val _uiState = MutableStateFlow<VideosUiState>(VideosUiState.Loading)
    val uiState: StateFlow<VideosUiState> = _uiState.asStateFlow()

    private var currentQuery = "football highlights"
    /**
     * Collects the videos from the first load and every later page; each Success gets a copy made
     * by toList, so a published state does not change afterwards.
     */
    private val allVideosList = mutableListOf<VideoItemDto>()
    private var loadJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        loadVideos("football highlights")
    }

    fun loadVideos(query: String = "football") {
        currentQuery = query
        // Both jobs are cancelled before the list is cleared, so an older request cannot append to
        // the fresh list.
        loadJob?.cancel()
        loadMoreJob?.cancel()
        allVideosList.clear()
        loadJob = viewModelScope.launch {
            _uiState.value = VideosUiState.Loading
            repository.getVideos(query).collect { videos ->
                if (videos.isEmpty()) {
                    _uiState.value = VideosUiState.Empty
                } else {
                    // Skip duplicates within the batch, keyed by video id or url
                    allVideosList.addAll(videos.distinctBy { it.videoId ?: it.url })
                    
                    // hasMore is true only when the batch holds at least ten items: 12 gives true,
                    // 7 gives false.
                    _uiState.value = VideosUiState.Success(
                        videos = allVideosList.toList(),
                        isLoadingMore = false,
                        hasMore = videos.size >= 10
                    )
                }
            }
        }
    }

    fun loadMoreVideos() {
        val currentState = _uiState.value
        // Calls are ignored unless a list is showing, no page is in flight and more pages are
        // expected.
        if (currentState is VideosUiState.Success && !currentState.isLoadingMore && currentState.hasMore) {
            _uiState.value = currentState.copy(isLoadingMore = true)
            loadMoreJob = viewModelScope.launch {
                // Each extra page re-queries with " match" added, so new results are dropped when
                // their id or url matches a video already shown.
                val nextQuery = "$currentQuery match"
                repository.getVideos(nextQuery).collect { videos ->
                    val filtered = videos.filter { newVid ->
                        allVideosList.none { existing -> 
                            existing.videoId == newVid.videoId || existing.url == newVid.url 
                        }
                    }
                    if (filtered.isNotEmpty()) {
                        allVideosList.addAll(filtered)
                        // Three or more new videos keep paging open; two or fewer end it.
                        _uiState.value = currentState.copy(
                            videos = allVideosList.toList(),
                            isLoadingMore = false,
                            hasMore = filtered.size >= 3
                        )
                    } else {
                        // A page with nothing new ends paging.
                        _uiState.value = currentState.copy(isLoadingMore = false, hasMore = false)
                    }
                }
            }
        }
    }
}
