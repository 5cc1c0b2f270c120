package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.JikanAnime
import com.lanrelin.plus.data.MyListItem
import kotlinx.coroutines.CancellationException

// One anime of the user's list from Jikan by its MAL id; null when the id is not a number or the lookup fails.
internal suspend fun loadAnimeEntry(model: MainViewModel, item: MyListItem): JikanAnime? = try {
    item.id.toIntOrNull()?.let { model.repository.getAnimeById(it) }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}
