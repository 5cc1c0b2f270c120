package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.UserDataStore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.fetchLiveTvData() {
    // All seven loads run concurrently, and a failure in one cancels the rest.
    coroutineScope {
        val channelsDeferred = async { loadChannels() }
        val categoriesDeferred = async { loadCategories() }
        val onlineDeferred = async { loadOnlineIds() }
        val iptvOrgStreamsDeferred = async { loadIptvOrgStreams() }
        val ratingsDeferred = async { loadRatings() }
        val favoritesDeferred = async { loadFavorites() }
        val historyDeferred = async { loadHistory() }

        val rawChannels = channelsDeferred.await()
        // An empty list throws here, which cancels the other loaders and leaves the state
        // unchanged.
        if (rawChannels.isEmpty()) throw Exception("Failed to load channel list")
        // Sorting by id hash gives an order that is the same on every load but does not follow the
        // ids' own order.
        val channels = rawChannels.sortedBy { it.id.hashCode() }
        val categories = categoriesDeferred.await()
        val online = (onlineDeferred.await() + iptvOrgStreamsDeferred.await()).toSet()
        val ratings = ratingsDeferred.await()
        // Server favorites merged with the locally stored ones
        val favorites = (favoritesDeferred.await() + UserDataStore.localTvFavorites.toList()).toSet()
        // The prefix keeps Live TV ids apart from other saved ids in the shared savedIds set.
        val liveTvSavedKeys = favorites.map { "livetv_$it" }.toSet()
        val history = historyDeferred.await()
        _uiState.value.countryCode

        _uiState.update { s ->
            s.copy(
                liveTvChannels = channels, liveTvFiltered = channels,
                liveTvDisplayed = channels.take(30),
                hasMoreTvChannels = channels.size > 30,
                liveTvCategories = categories,
                liveTvSelectedCountry = "Global",
                onlineChannelIds = online.toSet(), channelRatings = ratings,
                liveTvFavorites = favorites,
                savedIds = s.savedIds + liveTvSavedKeys,
                isLoading = false, serverHistory = history
            )
        }
        // Runs after the update so the filters read the new channel list.
        applyLiveTvFilters()
    }
}
