/*
 * Declares suspend Retrofit endpoints, each a path relative to the base URL in ApiModule that
 * returns a parsed DTO. Reads use GET with query parameters, while voting and reminders send
 * form-encoded POST fields.
 */
package com.lanrelin.plus.network

import com.lanrelin.plus.model.MatchDetailResponseDto
import com.lanrelin.plus.model.MatchListResponseDto
import com.lanrelin.plus.model.NewsResponseDto
import com.lanrelin.plus.model.RateResponseDto
import com.lanrelin.plus.model.SimpleApiResponseDto
import com.lanrelin.plus.model.SportsCatalogResponseDto
import com.lanrelin.plus.model.SportsFeedResponseDto
import com.lanrelin.plus.model.StandingsResponseDto
import com.lanrelin.plus.model.VideosResponseDto
import com.lanrelin.plus.model.VoteResponseDto
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FootballApi {

    /**
     * A null sport is dropped from the URL, since Retrofit skips null query values.
     */
    @GET("feed.php")
    suspend fun getSportsFeed(
        @Query("sport") sport: String? = null
    ): SportsFeedResponseDto

    @GET("sports.php")
    suspend fun getSportsCatalog(): SportsCatalogResponseDto

    @GET("news.php")
    suspend fun getNews(
        @Query("lang") lang: String = "en"
    ): NewsResponseDto

    /**
     * Both filters are optional, and each one left null is omitted from the query string.
     */
    @GET("live.php")
    suspend fun getLiveMatches(
        @Query("sport") sport: String? = null,
        @Query("id") matchId: String? = null
    ): MatchListResponseDto

    /**
     * days defaults to 30 here but to 7 for finished matches, and notify is only sent when it is
     * non-null.
     */
    @GET("upcoming.php")
    suspend fun getUpcomingMatches(
        @Query("days") days: Int = 30,
        @Query("sport") sport: String? = null,
        @Query("notify") notify: Int? = null
    ): MatchListResponseDto

    @GET("finished.php")
    suspend fun getFinishedMatches(
        @Query("days") days: Int = 7,
        @Query("sport") sport: String? = null
    ): MatchListResponseDto

    @GET("match.php")
    suspend fun getMatchDetail(
        @Query("id") matchId: String
    ): MatchDetailResponseDto

    @GET("standings.php")
    suspend fun getStandings(
        @Query("sport") sport: String,
        @Query("league") league: String
    ): StandingsResponseDto

    /**
     * The same vote.php path reads stats with GET and casts a vote with POST, so both calls return
     * VoteResponseDto.
     */
    @GET("vote.php")
    suspend fun getVoteStats(
        @Query("match_id") matchId: String
    ): VoteResponseDto

    @FormUrlEncoded
    @POST("vote.php")
    suspend fun castVote(
        @Field("match_id") matchId: String,
        @Field("pick") pick: String
    ): VoteResponseDto

    @GET("rate.php")
    suspend fun getScoreRate(
        @Query("id") matchId: String
    ): RateResponseDto

    /**
     * kickoff is sent as a Long form field, and a null fcmToken, the default, is left out of the
     * form body.
     */
    @FormUrlEncoded
    @POST("set_reminder.php")
    suspend fun setReminder(
        @Field("match_id") matchId: String,
        @Field("match_label") matchLabel: String,
        @Field("kickoff") kickoff: Long,
        @Field("action") action: String,
        @Field("fcm_token") fcmToken: String? = null
    ): SimpleApiResponseDto

    @GET("videos.php")
    suspend fun getVideos(
        @Query("q") query: String
    ): VideosResponseDto
}
