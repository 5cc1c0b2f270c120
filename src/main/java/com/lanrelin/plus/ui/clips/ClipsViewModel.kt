/*
 * Feeds a vertical clip screen: loadClips fetches up to 100 clips into _allClips, and
 * applyFiltersAndSort derives the visible Success list from that copy using kids mode, the genre
 * filter and the sort choice. Custom short dramas are fetched alongside in a separate coroutine,
 * and their failure never touches uiState. A kids-mode observer and the sort and genre setters all
 * re-run the same derivation, so the filters can change without refetching. Sound and watchlist
 * live in UserDataStore and are exposed through snapshotFlow, while downloads are queued through
 * LanreLinDownloadManager.
 */
package com.lanrelin.plus.ui.clips

import android.app.Application
import android.widget.Toast
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.LanreLinDownloadManager
import com.lanrelin.plus.data.DownloadItem
import com.lanrelin.plus.data.DownloadMediaType
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.WatchlistItem
import com.lanrelin.plus.domain.model.Clip
import com.lanrelin.plus.repository.ClipsRepository
import com.lanrelin.plus.util.ErrorSanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ClipsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ClipsRepository(NetworkClient.clipsApi)

    /**
     * Unfiltered result of the last successful fetch; every filter pass starts from here, so
     * clearing a genre brings the hidden clips back.
     */
    private val _allClips = MutableStateFlow<List<Clip>>(emptyList())
    private val _uiState = MutableStateFlow<ClipsUiState>(ClipsUiState.Loading)
    val uiState: StateFlow<ClipsUiState> = _uiState.asStateFlow()

    private val _autoPlayNext = MutableStateFlow(true)
    val autoPlayNext: StateFlow<Boolean> = _autoPlayNext.asStateFlow()

    private val _playbackSpeed = MutableStateFlow(1.0f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val _sortBy = MutableStateFlow(ClipSortBy.RANDOM)
    val sortBy: StateFlow<ClipSortBy> = _sortBy.asStateFlow()

    private val _genreFilter = MutableStateFlow<String?>(null)
    val genreFilter: StateFlow<String?> = _genreFilter.asStateFlow()

    val soundEnabled: Flow<Boolean> = snapshotFlow { UserDataStore.soundEnabled }

    /**
     * toList copies the watchlist, so each emission is a snapshot rather than the live list.
     */
    val watchlistItems: Flow<List<WatchlistItem>> = snapshotFlow { UserDataStore.watchlist.toList() }

    val downloadedClips: StateFlow<List<DownloadItem>> = LanreLinDownloadManager.get(application).downloads

    /**
     * Stays empty if the fetch fails, because the failure is swallowed and the value is left as
     * is.
     */
    val customShortDramas = MutableStateFlow<List<ShortDramaItem>>(emptyList())

    init {
        loadClips()
        observeKidsMode()
    }

    fun loadClips() {
        viewModelScope.launch {
            _uiState.value = ClipsUiState.Loading

            // Fetch custom shortdramas asynchronously
            viewModelScope.launch(Dispatchers.IO) {
                // Launched straight on viewModelScope, not as a child of the outer coroutine, so
                // getClips below does not wait for it.
                runCatching { repository.fetchCustomShortDramas() }.getOrNull()?.let { shortDramas ->
                    customShortDramas.value = shortDramas.shuffled()
                }
            }

            repository.getClips(
                limit = 100
            ).onSuccess { clips ->
                _allClips.value = clips
                applyFiltersAndSort()
                // Preload the first 5 clips in the background
                viewModelScope.launch(Dispatchers.IO) {
                    // take(5) returns every clip when fewer than five arrived, and nothing on an
                    // empty list.
                    clips.take(5).forEach { clip ->
                        ClipsMediaCache.preload(getApplication(), clip.videoUrl)
                    }
                }
            }.onFailure { error ->
                _uiState.value = ClipsUiState.Error(ErrorSanitizer.sanitize(error).orEmpty())
            }
        }
    }

    private fun observeKidsMode() {
        viewModelScope.launch {
            // snapshotFlow emits the current value on collection, so this also runs once at start,
            // possibly before any clips are loaded.
            snapshotFlow { UserDataStore.isKidsMode }.collectLatest {
                applyFiltersAndSort()
            }
        }
    }

    fun applyFiltersAndSort() {
        var list = _allClips.value
        // An empty list returns early only when Success is already shown; from Loading or Error it
        // falls through and publishes Success with an empty list.
        if (list.isEmpty()) {
            if (_uiState.value is ClipsUiState.Success) return
        }

        val isKidsMode = UserDataStore.isKidsMode
        val activeGenre = _genreFilter.value
        val activeSortBy = _sortBy.value

        // 1. Apply Kids Mode safety filter
        if (isKidsMode) {
            // A clip passes if any one test holds, e.g. genres ["Drama"] with rating "PG" is kept
            // via the rating alone.
            val kidsGenres = listOf("Animation", "Family", "Anime", "Children", "Kids")
            val kidsRatings = listOf("G", "PG", "TV-Y", "TV-Y7", "TV-G")
            list = list.filter { clip ->
                val isKidsGenre = clip.genres.any { genre -> kidsGenres.any { it.equals(genre, ignoreCase = true) } }
                // Rating match is case-sensitive, unlike the genre, title and description tests.
                val isKidsRating = clip.ageRating in kidsRatings
                val isKidsTitle = clip.title.contains("Animation", ignoreCase = true) || clip.title.contains("Family", ignoreCase = true)
                val isKidsDesc = (clip.description?.contains("Animation", ignoreCase = true) == true) || 
                                 (clip.description?.contains("Family", ignoreCase = true) == true)
                isKidsGenre || isKidsRating || isKidsTitle || isKidsDesc
            }
        }

        // 2. Filter by selected genre
        if (activeGenre != null) {
            // Exact, case-sensitive match, unlike the kids-mode genre check.
            list = list.filter { it.genres.contains(activeGenre) }
        }

        // 3. Apply Sort By
        list = when (activeSortBy) {
            // Reshuffles on every call, so any filter or kids-mode change reorders a random feed.
            ClipSortBy.RANDOM -> list.shuffled()
            ClipSortBy.LATEST -> list.sortedByDescending { it.id }
            ClipSortBy.OLDEST -> list.sortedBy { it.id }
            // These two options filter by mediaType as well as ordering, then shuffle what
            // remains.
            ClipSortBy.TV_SERIES -> list.filter { it.mediaType == "tv" }.shuffled()
            ClipSortBy.MOVIES -> list.filter { it.mediaType == "movie" }.shuffled()
        }

        _uiState.value = ClipsUiState.Success(list)
    }

    fun retry() {
        loadClips()
    }

    fun toggleSound() {
        UserDataStore.soundEnabled = !UserDataStore.soundEnabled
        UserDataStore.saveSettings()
    }

    fun toggleWatchlist(clip: Clip) {
        viewModelScope.launch {
            val item = WatchlistItem(media_id = clip.mediaId, media_type = clip.mediaType)
            // Saved counts if the clip is in either list, and removal clears it from both before
            // the remote call.
            val isSaved = UserDataStore.watchlist.any { it.media_id == clip.mediaId && it.media_type == clip.mediaType } ||
                          UserDataStore.localWatchlist.any { it.media_id == clip.mediaId && it.media_type == clip.mediaType }
            if (isSaved) {
                UserDataStore.watchlist.removeAll { it.media_id == clip.mediaId && it.media_type == clip.mediaType }
                UserDataStore.localWatchlist.removeAll { it.media_id == clip.mediaId && it.media_type == clip.mediaType }
                ApiClient.removeFromWatchlist(clip.mediaId, clip.mediaType)
            } else {
                UserDataStore.watchlist.add(item)
                UserDataStore.localWatchlist.add(item)
                ApiClient.addToWatchlist(clip.mediaId, clip.mediaType)
            }
            UserDataStore.saveSettings()
        }
    }

    /**
     * Checks only watchlist, not localWatchlist, so it can disagree with the test in
     * toggleWatchlist.
     */
    fun isSaved(mediaId: String, mediaType: String): Boolean {
        return UserDataStore.watchlist.any { it.media_id == mediaId && it.media_type == mediaType }
    }

    fun setAutoPlayNext(enabled: Boolean) {
        // Held only in memory, unlike sound, which is saved through UserDataStore.
        _autoPlayNext.value = enabled
    }

    fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
    }

    fun setSortBy(sort: ClipSortBy) {
        _sortBy.value = sort
        applyFiltersAndSort()
    }

    fun setGenreFilter(genre: String?) {
        _genreFilter.value = genre
        applyFiltersAndSort()
    }

    fun downloadClip(clip: Clip) {
        val context = getApplication<Application>()
        val downloadManager = LanreLinDownloadManager.get(context)
        // The id depends only on clip.id, so the same clip always maps to the same download entry.
        val clipDownloadId = "clip_" + clip.id
        // markResolved below uses this same id to attach the clip's videoUrl to the entry queued
        // here.
        downloadManager.queue(
            clipDownloadId,
            clip.title,
            "Vertical Clip",
            clip.posterUrl,
            DownloadMediaType.CLIP,
            "https://media.example/clips/" + clip.id
        )
        // Mark as resolved with the clip's direct video URL
        downloadManager.markResolved(
            clipDownloadId,
            clip.videoUrl,
            null,
            emptyMap()
        )
        // Shown straight after queuing, without checking whether the queue call succeeded.
        Toast.makeText(context, "Download started", Toast.LENGTH_SHORT).show()
    }
}
