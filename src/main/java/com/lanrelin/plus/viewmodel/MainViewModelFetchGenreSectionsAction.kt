/*
 * Fetches genre 28 content, falls back to an empty list on failure, then shuffles so order differs
 * per call.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun MainViewModel.fetchGenreSectionsAction(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchContentByGenre(apiKey, 28) }.getOrElse { emptyList() }.shuffled()
