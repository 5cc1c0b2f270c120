/*
 * Builds a flow of matches for one sport, or all sports when sport is null. It emits any cached
 * list first, then fetches live matches, drops duplicate ids and sorts them. Only a non-empty
 * result replaces the cache. When sport is null the key is "all_all".
 */
package com.lanrelin.plus.data

import com.lanrelin.plus.model.MatchDto
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun allMatchesFlow(repository: FootballRepository, sport: String?): Flow<List<MatchDto>> = flow {
    val cacheKey = "all_${sport ?: "all"}"
    val type = AllMatchesTypeToken().type
    val cached = repository.cache.get<List<MatchDto>>(cacheKey, type)
    if (cached != null) { emit(cached) }

    val fresh: List<MatchDto>? = try {
        val combined = coroutineScope {
            val live = async { repository.api.getLiveMatches(sport).data.orEmpty() }
            live.await()
                .distinctBy { it.id }
                .sortedBy { statusPriority(it.status) }
        }
        // An empty fetch never overwrites a cached list. With no cache, the collector still gets
        // one empty list rather than no emission at all.
        if (combined.isNotEmpty()) {
            repository.cache.put(cacheKey, combined)
            combined
        } else if (cached == null) {
            emptyList()
        } else {
            null
        }
    } catch (e: Exception) {
        if (cached == null) emptyList() else null
    }
    if (fresh != null) emit(fresh)
}

/**
 * Statuses are matched ignoring case, so "LIVE" ranks 0. Null and unknown statuses share rank 2
 * and keep their fetched order, because sortedBy is stable.
 */
private fun statusPriority(status: String?): Int = when (status?.lowercase()) {
    "live" -> 0
    "upcoming" -> 1
    else -> 2
}
