package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.ApiClient

// ═══════════════════════════════════════════════════════════════
// MY LIST REMOVE
// ═══════════════════════════════════════════════════════════════

/**
 * Removes a single entry from the user's list and refreshes
 * the list when the removal succeeded.
 *
 * @param type "tv" / "movie" (watchlist), "short_drama" (favorites),
 *             "live_tv" (tv channel favorites)
 * @param id the content id / drama id / channel id
 */
internal suspend fun MainViewModel.removeFromMyList(type: String, id: String) {
    val ok = when (type) {
        "short_drama" -> {
            // Source-aware key: "{source}_{dramaId}"
            val key = uiState.value.shortDramaFavorites.find { it.endsWith("_$id") }
            // The source is the text before the first underscore of the favorite key. With no
            // matching favorite, "reelshort" is used.
            val source = key?.substringBefore("_") ?: "reelshort"
            shortDramaRepository.removeFavorite(source, id)
        }
        "live_tv" -> ApiClient.removeTvFavorite(id) != null
        "tv", "movie" -> ApiClient.removeFromWatchlist(id, type) != null
        else -> false
    }
    // An unknown type or a failed call leaves the list unreloaded.
    if (ok) {
        // Refresh to drop the row from the UI immediately
        loadMyList()
    }
}
