/*
 * Emits the cached live matches for a sport, then the freshly fetched ones, writing successful
 * responses back to the cache. A failure with nothing cached emits one empty list.
 */
package com.lanrelin.plus.data

import com.lanrelin.plus.model.MatchDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun liveMatchesFlow(repository: FootballRepository, sport: String?): Flow<List<MatchDto>> = flow {
    val cacheKey = "live_${sport ?: "all"}"
    val type = LiveMatchesTypeToken().type
    val cached = repository.cache.get<List<MatchDto>>(cacheKey, type)
    if (cached != null) { emit(cached) }

    var fresh: List<MatchDto>? = null
    try {
        val response = repository.api.getLiveMatches(sport)
        if (response.ok && response.data != null) {
            repository.cache.put(cacheKey, response.data)
            fresh = response.data
        }
    } catch (e: Exception) {
        // Rethrowing lets cancellation stop the flow instead of being reported as an empty result.
        if (e is CancellationException) throw e
        if (cached == null) emit(emptyList())
    }
    // Emitting after the try keeps exceptions thrown by the collector out of the catch above.
    fresh?.let { emit(it) }
}
