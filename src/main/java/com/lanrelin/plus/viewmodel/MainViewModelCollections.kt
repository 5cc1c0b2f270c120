package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.CollectionSummary
import com.lanrelin.plus.data.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainViewModel.openCollectionDetails(id: String) = navigateTo(Screen.CollectionDetailsScreen(id))

/** Fills featuredCollections; a failed fetch keeps what was there. */
fun MainViewModel.loadFeaturedCollections() {
    _uiState.update { it.copy(isLoadingCollections = true) }
    viewModelScope.launch {
        val result = collectionRepository.getFeaturedCollections()
        _uiState.update { it.copy(featuredCollections = result.getOrDefault(it.featuredCollections), isLoadingCollections = false) }
    }
}

/** Collections whose name or overview match [query]; empty when the lookup fails. */
suspend fun MainViewModel.searchCollections(query: String): List<CollectionSummary> = withContext(Dispatchers.IO) {
    runCatching { NetworkClient.collectionApi.searchCollections(query).body()?.results }.getOrNull().orEmpty()
}
