/*
 * Finds the short drama matching a saved list item by id, checking the loaded sections first, then
 * the current search results, and only then searching the repository.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MyListItem
import com.lanrelin.plus.data.ShortDramaItem

/**
 * Returns null if no source has a match or the repository search returns null.
 */
internal suspend fun findShortDramaItem(
    model: MainViewModel,
    item: MyListItem
): ShortDramaItem? =
    model.uiState.value.shortDramaSections
        .values
        .flatten()
        .firstOrNull { drama -> drama.id == item.id }
        ?: model.uiState.value.shortDramaSearchResults
            .firstOrNull { drama -> drama.id == item.id }
        ?: model.shortDramaRepository
            .searchReelShort(item.id)
            ?.firstOrNull { drama -> drama.id == item.id }
