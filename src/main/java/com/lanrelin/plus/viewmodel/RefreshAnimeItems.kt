/*
 * Reloads each saved anime entry concurrently and drops entries whose load returns null.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.JikanAnime
import com.lanrelin.plus.data.MyListItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun refreshAnimeItems(
    myList: List<MyListItem>,
    model: MainViewModel
): List<JikanAnime> = coroutineScope {
    // awaitAll keeps the saved list's order, and coroutineScope waits until every load has
    // finished.
    myList.filter { it.type == "anime" }
        .map { item ->
            async { loadAnimeEntry(model, item) }
        }
        .awaitAll()
        .filterNotNull()
}
