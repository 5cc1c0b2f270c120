/*
 * Drives the Live TV screens from the shared state: loading the catalogue, filtering and paging
 * it, favorites, opening and rating a channel, and playback. Filter inputs, favorites and recently
 * watched channels are written to state, then applyLiveTvFilters rebuilds the filtered list from
 * them. UserDataStore.isLoggedIn decides whether favorites, ratings and history go to the server
 * or stay on the device.
 */
package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.LiveTvFilterMode
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.data.TvStream
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.util.sanitizeErrorMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The Live TV tab: loads the catalogue once, then narrows it with the filters.
fun MainViewModel.loadLiveTv() {
    // A second call while a load is running is ignored; the flag is cleared after the load whether
    // it failed or not.
    if (_uiState.value.isLoadingLiveTv) return
    _uiState.update { it.copy(isLoadingLiveTv = true) }
    viewModelScope.launch {
        // Cancellation is rethrown so a cancelled scope is not shown as an error message.
        runCatching { fetchLiveTvData() }.onFailure { error ->
            if (error is CancellationException) throw error
            _uiState.update { it.copy(errorMessage = sanitizeErrorMessage(error)) }
        }
        _uiState.update { it.copy(isLoadingLiveTv = false) }
    }
}

/**
 * Each parameter defaults to its current value, so callers pass only the filter that changed.
 */
fun MainViewModel.setLiveTvFilters(
    category: String = _uiState.value.selectedLiveTvCategory,
    country: String = _uiState.value.selectedLiveTvCountry,
    mode: LiveTvFilterMode = _uiState.value.liveTvFilterMode,
    query: String = _uiState.value.liveTvSearchQuery
) {
    _uiState.update { it.copy(selectedLiveTvCategory = category, selectedLiveTvCountry = country, liveTvFilterMode = mode, liveTvSearchQuery = query) }
    applyLiveTvFilters()
}

/**
 * Grows the visible page by 30: with 30 shown and 100 filtered, 60 show and hasMoreLiveTv stays
 * true; from 90 it becomes 100 and false.
 */
fun MainViewModel.loadMoreLiveTv() = _uiState.update { s ->
    val paged = s.filteredLiveTvChannels.take(s.pagedLiveTvChannels.size + 30)
    s.copy(pagedLiveTvChannels = paged, hasMoreLiveTv = paged.size < s.filteredLiveTvChannels.size)
}

// A guest's favorites stay on the device; a signed-in user's go to tv_favorites.php.
fun MainViewModel.toggleLiveTvFavorite(channelId: String) {
    // Whether this adds or removes is decided from the state before the launch.
    val adding = channelId !in _uiState.value.favoriteLiveTvIds
    viewModelScope.launch {
        if (UserDataStore.isLoggedIn) {
            if (adding) ApiClient.addTvFavorite(channelId) else ApiClient.removeTvFavorite(channelId)
        } else {
            if (adding) UserDataStore.localTvFavorites.add(channelId) else UserDataStore.localTvFavorites.remove(channelId)
            UserDataStore.saveSettings()
        }
        _uiState.update {
            it.copy(
                favoriteLiveTvIds = if (adding) it.favoriteLiveTvIds + channelId else it.favoriteLiveTvIds - channelId,
                savedIds = if (adding) it.savedIds + "livetv_$channelId" else it.savedIds - "livetv_$channelId"
            )
        }
        // Reapplied so the filtered list reflects the changed favorites.
        applyLiveTvFilters()
    }
}

fun MainViewModel.openLiveTvChannel(channelId: String) {
    navigateTo(Screen.LiveTVDetails(channelId))
    loadLiveTvChannel(channelId)
}

// The channel page: its streams, guide, rating and the channels of the same category.
fun MainViewModel.loadLiveTvChannel(channelId: String) {
    // Before the catalogue is loaded a placeholder channel is shown under this id.
    val channel = _uiState.value.liveTvChannels.firstOrNull { it.id == channelId }
        ?: TvChannel(id = channelId, title = "Live Channel $channelId")
    // Similar channels share at least one category with this one, excluding itself, up to 10.
    _uiState.update {
        it.copy(
            selectedChannel = channel, isLoadingStreams = true, selectedChannelStreams = emptyList(), channelEpg = emptyList(),
            similarChannels = it.liveTvChannels.filter { c -> c.id != channelId && c.category.any { cat -> cat in channel.category } }.take(10)
        )
    }
    viewModelScope.launch {
        // The four requests run concurrently; streams are written first so they appear without
        // waiting for the guide and ratings.
        coroutineScope {
            val streams = async { tvRepository.getStreams(channelId) }
            val epg = async { loadChannelEpg(channelId) }
            val rating = async { loadChannelRating(channelId) }
            val count = async { loadChannelRatingCount(channelId) }
            val s = streams.await()
            _uiState.update { it.copy(selectedChannelStreams = s, isLoadingStreams = false) }
            _uiState.update { it.copy(channelEpg = epg.await(), channelRating = rating.await(), channelRatingCount = count.await()) }
        }
    }
}

fun MainViewModel.rateLiveTvChannel(channelId: String, rating: Int) {
    // Guests are sent to the login screen instead of rating.
    if (!UserDataStore.isLoggedIn) return openLogin()
    viewModelScope.launch {
        tvRepository.rateChannel(channelId, rating)
        _uiState.update { it.copy(channelRating = loadChannelRating(channelId), channelRatingCount = loadChannelRatingCount(channelId)) }
    }
}

// Plays one of the channel's streams and puts the channel first in recently watched.
fun MainViewModel.playLiveTv(channel: TvChannel, streams: List<TvStream>, index: Int) {
    // The 1-based position in the catalogue, such as index 4 giving 5, or null when the channel is
    // not in it.
    val number = _uiState.value.liveTvChannels.indexOfFirst { it.id == channel.id }.takeIf { it >= 0 }?.plus(1)
    navigateTo(Screen.LiveTVPlayer(streams, channel.title, number, index))
    // The channel moves to the front without a duplicate entry.
    _uiState.update { it.copy(recentlyWatchedTvIds = listOf(channel.id) + (it.recentlyWatchedTvIds - channel.id)) }
    applyLiveTvFilters()
    // Only signed-in users record history, and failures there are ignored.
    if (UserDataStore.isLoggedIn) viewModelScope.launch {
        runCatching { updateTvChannelHistory(channel.id) }
    }
}
