/*
 * Loads live, upcoming and finished matches for one sport as three parallel async requests in a
 * single coroutine scope, overwrites each match's status with its group's label, and joins the
 * lists. A request that throws or returns null data adds an empty list rather than failing the
 * whole call.
 */
package com.lanrelin.plus.data

import com.lanrelin.plus.model.MatchDto
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun FootballRepository.fetchLiveMatches(
    sport: String
): List<MatchDto> = coroutineScope {
    val liveDeferred = async {
        runCatching { api.getLiveMatches(sport) }
            .getOrNull()
            ?.data
            ?.orEmpty()
            ?.map { it.copy(status = "live") }
            ?: emptyList()
    }

    val upcomingDeferred = async {
        runCatching { api.getUpcomingMatches(30, sport) }
            .getOrNull()
            ?.data
            ?.orEmpty()
            ?.map { it.copy(status = "upcoming") }
            ?: emptyList()
    }

    val finishedDeferred = async {
        runCatching { api.getFinishedMatches(7, sport) }
            .getOrNull()
            ?.data
            ?.orEmpty()
            ?.map { it.copy(status = "finished") }
            ?: emptyList()
    }

    // Awaiting in this fixed order keeps live matches first, then upcoming, then finished, however
    // the requests finish.
    liveDeferred.await() + upcomingDeferred.await() + finishedDeferred.await()
}
