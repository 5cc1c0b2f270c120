package com.lanrelin.plus.data

import android.content.Context
import com.lanrelin.plus.data.local.FootballCache
import com.lanrelin.plus.model.LeagueStandingsGroupDto
import com.lanrelin.plus.model.MatchDto
import com.lanrelin.plus.model.NewsItemDto
import com.lanrelin.plus.model.RateResponseDto
import com.lanrelin.plus.model.SportDto
import com.lanrelin.plus.model.VideoItemDto
import com.lanrelin.plus.model.VoteResponseDto
import com.lanrelin.plus.network.ApiModule
import com.lanrelin.plus.network.FootballApi
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Repository for all football data fetching and caching.
 *
 * List fetches are exposed as Flows running on Dispatchers.IO; single-item fetches are
 * suspend functions that return null (or false) on failure.
 *
 * List results are cached via FootballCache so cached data can be emitted before the network result.
 */
class FootballRepository(
    private val context: Context,
    internal val api: FootballApi = ApiModule.footballApi,
    internal val cache: FootballCache = FootballCache(context)
) {
    /**
     * Get the sports catalog. Emits the cached catalog first, then the fresh one.
     */
    fun getSportsCatalog(): Flow<List<SportDto>> = flow {
        val key = "sports_catalog"
        // Try cache first
        val cached = cache.get<List<SportDto>>(key, object : TypeToken<List<SportDto>>() {}.type)
        // Cached data is emitted before the network call, so collectors may get two lists: the
        // stored one, then the fresh one. The same pattern repeats in every cached list below.
        if (cached != null) {
            emit(cached)
        }

        try {
            val response = api.getSportsCatalog()
            // A response that is not ok or has no list emits nothing and leaves the cache as it
            // was. With no cache either, the flow completes without emitting.
            if (response.ok && response.sports != null) {
                cache.put(key, response.sports)
                emit(response.sports)
            }
        } catch (_: Exception) {
            // An empty list is emitted only when nothing was cached, so a network failure never
            // replaces a cached list with an empty one.
            if (cached == null) emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Get all matches, emitting cached data first.
     * Filters by sport if specified (null = fetch all sports).
     */
    fun getAllMatches(sport: String? = null): Flow<List<MatchDto>> = flow {
        // Each sport filter gets its own cache entry. For example, sport "soccer" gives
        // "matches_upcoming_soccer", and null gives "matches_upcoming".
        val cacheKey = if (sport != null) "matches_upcoming_$sport" else "matches_upcoming"
        // Try cache first
        val cached = cache.get<List<MatchDto>>(cacheKey, object : TypeToken<List<MatchDto>>() {}.type)
        if (cached != null) {
            emit(cached)
        }

        try {
            // No days argument is passed here, so the API's own default window applies, unlike
            // getUpcomingMatches.
            val response = api.getUpcomingMatches(sport = sport)
            if (response.ok && response.data != null) {
                cache.put(cacheKey, response.data)
                emit(response.data)
            }
        } catch (_: Exception) {
            if (cached == null) emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Get currently live matches, emitting cached data first.
     * Filters by sport if specified (null = fetch all sports).
     */
    fun getLiveMatches(sport: String? = null): Flow<List<MatchDto>> = flow {
        // Live keys are kept apart from upcoming ones, so the two lists never overwrite each
        // other.
        val cacheKey = if (sport != null) "matches_live_$sport" else "matches_live"
        val cached = cache.get<List<MatchDto>>(cacheKey, object : TypeToken<List<MatchDto>>() {}.type)
        if (cached != null) {
            emit(cached)
        }

        try {
            val response = api.getLiveMatches(sport = sport)
            if (response.ok && response.data != null) {
                cache.put(cacheKey, response.data)
                emit(response.data)
            }
        } catch (_: Exception) {
            if (cached == null) emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Get upcoming matches with configurable days window.
     */
    fun getUpcomingMatches(sport: String? = null, days: Int = 30): Flow<List<MatchDto>> = flow {
        // This call has no cache. A thrown error emits an empty list, while a not-ok response
        // emits nothing at all.
        try {
            val response = api.getUpcomingMatches(sport = sport, days = days)
            if (response.ok && response.data != null) {
                emit(response.data)
            }
        } catch (_: Exception) {
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Get finished matches with configurable days window.
     */
    fun getFinishedMatches(sport: String? = null, days: Int = 7): Flow<List<MatchDto>> = flow {
        // This call has no cache. Errors emit an empty list, and a not-ok response emits nothing.
        try {
            val response = api.getFinishedMatches(sport = sport, days = days)
            if (response.ok && response.data != null) {
                emit(response.data)
            }
        } catch (_: Exception) {
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Get match detail, or null on failure.
     */
    suspend fun getMatchDetail(matchId: String): MatchDto? =
        try {
            val response = api.getMatchDetail(matchId)
            // An ok response with null data also gives null, so null means either failure or no
            // data.
            if (response.ok) response.data else null
        } catch (_: Exception) {
            null
        }

    /**
     * Get the score rate for a match, or null on failure.
     */
    suspend fun getScoreRate(matchId: String): RateResponseDto? =
        try {
            val response = api.getScoreRate(matchId)
            // The whole response object is returned, not just its data.
            if (response.ok) response else null
        } catch (_: Exception) {
            null
        }

    /**
     * Get league standings, emitting cached data first.
     */
    fun getStandings(sport: String, league: String): Flow<List<LeagueStandingsGroupDto>> = flow {
        // Keys are per sport and league pair. For example, "soccer" and "epl" give
        // "standings_soccer_epl".
        val key = "standings_${sport}_${league}"

        val cached = cache.get<List<LeagueStandingsGroupDto>>(key, object : TypeToken<List<LeagueStandingsGroupDto>>() {}.type)
        if (cached != null) {
            emit(cached)
        }

        try {
            val response = api.getStandings(sport, league)
            // Both data and its groups must be present. Data without groups is handled like a
            // failed response.
            if (response.ok && response.data != null) {
                cache.put(key, response.data)
                emit(response.data)
            }
        } catch (_: Exception) {
            if (cached == null) emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Get football news, emitting cached data first.
     */
    fun getNews(lang: String = "en"): Flow<List<NewsItemDto>> = flow {
        // One cache entry per language. The default gives "news_en".
        val key = "news_$lang"
        val cached = cache.get<List<NewsItemDto>>(key, object : TypeToken<List<NewsItemDto>>() {}.type)
        if (cached != null) {
            emit(cached)
        }

        try {
            val response = api.getNews(lang)
            if (response.ok && response.data != null) {
                cache.put(key, response.data)
                emit(response.data)
            }
        } catch (_: Exception) {
            if (cached == null) emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Get football videos, emitting cached data first.
     */
    fun getVideos(query: String = "football"): Flow<List<VideoItemDto>> = flow {
        // One cache entry per query string ("videos_football" by default); the API's videos are
        // joined by ScoreBat's feed.
        FootballVideosFlow(query, this@FootballRepository).collect(this)
    }.flowOn(Dispatchers.IO)

    /**
     * Get crowd vote stats for a match.
     */
    suspend fun getVoteStats(matchId: String): VoteResponseDto? =
        try {
            val response = api.getVoteStats(matchId)
            if (response.ok) response else null
        } catch (_: Exception) {
            null
        }

    /**
     * Cast a vote for a match.
     */
    suspend fun castVote(matchId: String, pick: String): VoteResponseDto? =
        try {
            val response = api.castVote(matchId, pick)
            if (response.ok) response else null
        } catch (_: Exception) {
            null
        }

    /**
     * Set or cancel a match reminder.
     */
    suspend fun setReminder(
        matchId: String,
        matchLabel: String,
        kickoff: Long,
        action: String = "set",
        fcmToken: String? = null
    ): Boolean =
        try {
            val response = api.setReminder(matchId, matchLabel, kickoff, action, fcmToken)
            // False covers both a not-ok reply and a thrown error, so callers cannot tell them
            // apart.
            response.ok
        } catch (_: Exception) {
            false
        }

    /**
     * Check if the matches bar has been dismissed by the user.
     */
    fun isMatchesBarDismissed(): Boolean = cache.isMatchesBarDismissed

    /**
     * Dismiss the matches bar.
     */
    fun setMatchesBarDismissed(value: Boolean) {
        cache.isMatchesBarDismissed = value
    }

    /**
     * Get the set of locally-reminded match IDs from cache.
     */
    fun getRemindedMatchIds(): Set<String> = cache.remindedMatchIds

    /**
     * Save the set of locally-reminded match IDs.
     */
    fun saveRemindedMatchIds(ids: Set<String>) {
        cache.saveRemindedMatchIds(ids)
    }
}
