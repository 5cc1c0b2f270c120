/*
 * Serves news, league standings and upcoming matches as cold flows, each sharing one cache keyed
 * by a string built from its arguments. Each flow first emits any cached list, then calls the API
 * and emits the fresh list, caching it, only when the response is ok with non-null data. An ok
 * response without data emits nothing further.
 */
package com.lanrelin.plus.data

import com.lanrelin.plus.data.local.FootballCache
import com.lanrelin.plus.model.LeagueStandingsGroupDto
import com.lanrelin.plus.model.MatchDto
import com.lanrelin.plus.model.NewsItemDto
import com.lanrelin.plus.network.FootballApi
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class FootballRepository(
    private val api: FootballApi,
    private val cache: FootballCache
) {
    fun getNews(lang: String): Flow<List<NewsItemDto>> = flow {
        val cacheKey = "news_$lang"
        // The TypeToken keeps the full generic List type, which erasure would otherwise lose, for
        // the cache to read with.
        val type = object : TypeToken<List<NewsItemDto>>() {}.type
        val cached = cache.get<List<NewsItemDto>>(cacheKey, type)
        if (cached != null) emit(cached)
        try {
            val data = api.getNews(lang)
            if (data.ok && data.data != null) {
                cache.put(cacheKey, data.data)
                emit(data.data)
            }
        } catch (e: Exception) {
            // Errors are swallowed: a collector that already got cached data keeps it, otherwise
            // it gets an empty list instead of an exception.
            if (cached == null) emit(emptyList())
        }
    }

    fun getStandings(sport: String, league: String): Flow<List<LeagueStandingsGroupDto>> = flow {
        val cacheKey = "standings_${sport}_$league"
        val type = object : TypeToken<List<LeagueStandingsGroupDto>>() {}.type
        val cached = cache.get<List<LeagueStandingsGroupDto>>(cacheKey, type)
        if (cached != null) emit(cached)
        try {
            val data = api.getStandings(sport, league)
            if (data.ok && data.data != null) {
                cache.put(cacheKey, data.data)
                emit(data.data)
            }
        } catch (e: Exception) {
            if (cached == null) emit(emptyList())
        }
    }

    fun getUpcomingMatches(sport: String?, days: Int): Flow<List<MatchDto>> = flow {
        // A null sport becomes "all", so null with 7 days gives key "upcoming_all_7".
        val cacheKey = "upcoming_${sport ?: "all"}_$days"
        val type = object : TypeToken<List<MatchDto>>() {}.type
        val cached = cache.get<List<MatchDto>>(cacheKey, type)
        if (cached != null) emit(cached)
        try {
            // The API takes days before sport, the reverse of this function's parameters.
            val data = api.getUpcomingMatches(days, sport)
            if (data.ok && data.data != null) {
                cache.put(cacheKey, data.data)
                emit(data.data)
            }
        } catch (e: Exception) {
            if (cached == null) emit(emptyList())
        }
    }
}
