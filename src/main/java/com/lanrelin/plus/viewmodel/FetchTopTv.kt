/*
 * Returns the repository's top TV, or an empty list when the fetch throws.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun MainViewModel.fetchTopTv(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchTopTv(apiKey) }.getOrDefault(emptyList())
