/*
 * Drives the shorts section. loadShortDramaHome builds an ordered map from shelf name to dramas,
 * and the hero row, the Beta screen, discovery play and findDramaInState all read that map from
 * the UI state. A language change reloads the map, and search fills its own result list. Opening a
 * drama shows its cached episodes at once while the detail refresh runs. Favorites are kept in
 * state as "source_id" keys and are mirrored to the server for a signed-in user, or to
 * UserDataStore's local list for a guest.
 */
package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.repository.ClipsRepository
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Shorts home: the ReelShort shelves of the chosen language, then the custom ("Beta") dramas.
fun MainViewModel.loadShortDramaHome(lang: String = _uiState.value.shortDramaLanguage) {
    viewModelScope.launch {
        _uiState.update { it.copy(shortDramaLoading = true, shortDramaError = null) }
        val shelves = shortDramaRepository.fetchReelShortHome(lang)
        val custom = ClipsRepository(NetworkClient.clipsApi).fetchCustomShortDramas()
        // LinkedHashMap keeps insertion order, so the fetched shelves come first and Beta comes
        // last. The hero takes up to five items from whichever shelf is first.
        val sections = LinkedHashMap<String, List<ShortDramaItem>>()
        // A null shelves result adds nothing. If the custom dramas are empty as well, the map
        // stays empty and the error text is set below.
        shelves?.forEach { shelf ->
            sections[shelf.shelfName] = shelf.books.map {
                // A book without its own language takes the language that was requested.
                ShortDramaItem(id = it.bookId, source = "reelshort", title = it.title, cover = it.cover, chapterCount = it.chapters, slug = it.slug, language = it.language ?: lang)
            }
        }
        if (custom.isNotEmpty()) sections["Beta"] = custom
        if (UserDataStore.isLoggedIn) loadShortDramaFavorites()
        _uiState.update {
            it.copy(
                shortDramaSections = sections,
                shortDramaHeroItems = sections.values.firstOrNull().orEmpty().take(5),
                shortDramaLoading = false,
                shortDramaError = if (sections.isEmpty()) "Could not load short dramas." else null
            )
        }
    }
}

fun MainViewModel.setShortDramaLanguage(lang: String) {
    // Picking the current language again returns early, so no reload runs.
    if (lang == _uiState.value.shortDramaLanguage) return
    _uiState.update { it.copy(shortDramaLanguage = lang) }
    loadShortDramaHome(lang)
}

fun MainViewModel.searchShortDramas(query: String) {
    if (query.isBlank()) {
        _uiState.update { it.copy(shortDramaSearchResults = emptyList()) }
        return
    }
    viewModelScope.launch {
        val results = shortDramaRepository.searchReelShort(query.trim(), _uiState.value.shortDramaLanguage).orEmpty()
        _uiState.update { it.copy(shortDramaSearchResults = results) }
    }
}

fun MainViewModel.openShortDramaDetail(source: String, dramaId: String, language: String?) {
    val title = findDramaInState(source, dramaId)?.title ?: ""
    // Any cached episode list for this drama shows while refreshShortDramaDetail loads. The
    // fallback flag is reset for the new drama.
    _uiState.update { it.copy(shortDramaEpisodes = it.shortDramaEpisodesCache[dramaId].orEmpty(), shortDramaLoading = true, shortDramaUsingFallback = false) }
    navigateTo(Screen.ShortDramaDetail(source, dramaId))
    viewModelScope.launch { refreshShortDramaDetail(this, language, source, dramaId, title) }
}

fun MainViewModel.openBetaShorts() {
    // The Beta shelf is found by a case-insensitive match on its key. If there is none, the screen
    // opens with an empty list.
    navigateTo(Screen.BetaShorts(_uiState.value.shortDramaSections.entries.firstOrNull { it.key.equals("Beta", true) }?.value.orEmpty()))
}

// The hero's Play on a drama without a known episode count: the first drama that has episodes.
fun MainViewModel.playShortDramaDiscovery() {
    val drama = _uiState.value.shortDramaSections.values.flatten().firstOrNull { it.chapterCount > 0 } ?: return
    playShortDramaEpisode(drama.source, drama.id, drama.title, 1)
}

internal fun MainViewModel.findDramaInState(source: String, dramaId: String): ShortDramaItem? = _uiState.value.let { s ->
    (s.shortDramaSections.values.flatten() + s.shortDramaSearchResults + s.shortDramaLikedDramas + s.shortDramaContinueWatching)
        .firstOrNull { it.id == dramaId && it.source == source }
}

internal suspend fun MainViewModel.loadShortDramaFavorites() {
    val favorites = shortDramaRepository.loadFavorites() ?: return
    _uiState.update { it.copy(shortDramaFavorites = favorites.map { f -> "${f.source}_${f.dramaId}" }.toSet()) }
}

// My List for a drama: on the server when logged in, on this device for a guest.
fun MainViewModel.toggleShortDramaFavorite(source: String, dramaId: String) {
    val key = "${source}_$dramaId"
    // The key set in state changes at once, before the server or local save runs, so the toggle
    // shows without waiting for it.
    val adding = key !in _uiState.value.shortDramaFavorites
    _uiState.update { it.copy(shortDramaFavorites = if (adding) it.shortDramaFavorites + key else it.shortDramaFavorites - key) }
    viewModelScope.launch {
        if (UserDataStore.isLoggedIn) {
            if (adding) shortDramaRepository.addFavorite(source, dramaId) else shortDramaRepository.removeFavorite(source, dramaId)
        } else {
            // The guest list stores only the drama id, without the source that the "source_id"
            // keys in state carry.
            if (adding) UserDataStore.localShortDramaFavorites.add(dramaId) else UserDataStore.localShortDramaFavorites.remove(dramaId)
            UserDataStore.saveSettings()
        }
    }
}
