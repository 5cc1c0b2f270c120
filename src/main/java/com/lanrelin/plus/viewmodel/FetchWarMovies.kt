/*
 * Loads repository content for genre id 10752, empty on failure, in random order.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun fetchWarMovies(model: MainViewModel, apiKey: String): List<TmdbMovie> =
    runCatching { model.repository.fetchContentByGenre(apiKey, 10752) }.getOrDefault(emptyList()).shuffled()
