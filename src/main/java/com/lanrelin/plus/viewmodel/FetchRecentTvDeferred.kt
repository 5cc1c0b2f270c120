/*
 * Wraps the repository's recent-TV fetch for one page and turns any thrown failure into an empty
 * list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun MainViewModel.fetchRecentTvDeferred(apiKey: String, page: Int): List<TmdbMovie> {
    return try {
        repository.fetchRecentTv(apiKey, page)
    } catch (e: Throwable) {
        emptyList()
    }
}
