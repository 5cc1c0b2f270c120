/*
 * Returns the repository's items for one fixed genre id in random order, or an empty list on
 * failure.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun fetchDramaGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> = runCatching { model.repository.fetchContentByGenre(apiKey, 18) }.getOrElse { emptyList() }.shuffled()
