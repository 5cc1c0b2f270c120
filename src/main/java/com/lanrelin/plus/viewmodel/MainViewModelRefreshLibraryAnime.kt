/*
 * Loads a list item's anime by its numeric id, and any failure, including a non-numeric id, gives
 * null.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.JikanAnime
import com.lanrelin.plus.data.MyListItem

suspend fun MainViewModel.fetchLibraryAnime(item: MyListItem): JikanAnime? {
    return runCatching { repository.getAnimeById(item.id.toInt()) }
        .getOrNull()
}
