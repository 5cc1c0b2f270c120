/*
 * Loads one fixed genre id's content through the repository, shuffled, with an empty list on
 * failure.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun fetchAnimationGenre(model: MainViewModel, apiKey: String): List<TmdbMovie> = runCatching { model.repository.fetchContentByGenre(apiKey, 16) }.getOrElse { emptyList() }.shuffled()
