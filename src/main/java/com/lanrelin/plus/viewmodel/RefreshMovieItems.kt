/*
 * Reloads saved movie and TV entries concurrently through loadTmdbEntry, keeping list order and
 * dropping nulls, for example when the API key is blank or a request fails.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MyListItem
import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun refreshMovieItems(
    myList: List<MyListItem>,
    apiKey: String?,
    model: MainViewModel
): List<TmdbMovie> = coroutineScope {
    myList.filter { it.type == "movie" || it.type == "tv" }
        .map { item ->
            async { loadTmdbEntry(apiKey, item, model) }
        }
        .awaitAll()
        .filterNotNull()
}
