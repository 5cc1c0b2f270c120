/*
 * Loads repository content for genre id 53, empty on failure, in random order.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun fetchThrillerMovies(model: MainViewModel, apiKey: String): List<TmdbMovie> =
    runCatching { model.repository.fetchContentByGenre(apiKey, 53) }.getOrDefault(emptyList()).shuffled()
