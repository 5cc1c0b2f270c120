/*
 * Emits the cached finished matches for a sport and day window, then the fetched ones, refreshing
 * the cache. For example, a null sport and days of 7 give the key "finished_all_7".
 */
package com.lanrelin.plus.data

import com.lanrelin.plus.model.MatchDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun finishedMatchesFlow(repository: FootballRepository, sport: String?, days: Int): Flow<List<MatchDto>> = flow {
    val cacheKey = "finished_${sport ?: "all"}_$days"
    val type = FinishedMatchesTypeToken().type
    val cached = repository.cache.get<List<MatchDto>>(cacheKey, type)
    if (cached != null) { emit(cached) }

    try {
        val response = repository.api.getFinishedMatches(days, sport)
        // A response that is not ok, or has null data, emits nothing new and leaves the cache
        // unchanged.
        if (response.ok && response.data != null) {
            repository.cache.put(cacheKey, response.data)
            emit(response.data)
        }
    } catch (e: Exception) {
        if (cached == null) emit(emptyList())
    }
}
