/*
 * Declares the Retrofit endpoints for TMDB lists, searches and details, plus a few Jikan anime
 * lookups and a version check; each suspend call returns the body parsed into the model named in
 * its return type. Every TMDB call takes the Authorization header first except getCompanyDetails,
 * which takes its path id first. The Jikan calls and the version check take no auth parameter.
 * Every TMDB paged call defaults to page 1, so leaving the page out fetches the first page.
 */
package com.lanrelin.plus.data

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * TMDB v3 on NetworkClient's base URL. auth is the whole Authorization value, "Bearer <token>".
 * Null query values are left out of the request. The Jikan and app-version calls use absolute URLs.
 */
interface TmdbApi {

    /**
     * Movies trending over the week; page and language pass through as query parameters.
     */
    @GET("trending/movie/week")
    suspend fun getTrendingMovies(
        @Header("Authorization") auth: String,
        @Query("page") page: Int = 1,
        @Query("language") language: String? = null
    ): TmdbMovieResponse

    @GET("trending/tv/week")
    suspend fun getTrendingTv(
        @Header("Authorization") auth: String,
        @Query("page") page: Int = 1,
        @Query("language") language: String? = null
    ): TmdbMovieResponse

    /**
     * Takes neither page nor language, so it always fetches the first page of trending/all/day
     * with no language set.
     */
    @GET("trending/all/day")
    suspend fun getTrendingAllDay(@Header("Authorization") auth: String): TmdbMovieResponse

    @GET("movie/now_playing")
    suspend fun getRecentMovies(
        @Header("Authorization") auth: String,
        @Query("page") page: Int = 1,
        @Query("language") language: String? = null
    ): TmdbMovieResponse

    @GET("tv/on_the_air")
    suspend fun getRecentTv(
        @Header("Authorization") auth: String,
        @Query("page") page: Int = 1,
        @Query("language") language: String? = null
    ): TmdbMovieResponse

    @GET("movie/top_rated")
    suspend fun getTopMovies(
        @Header("Authorization") auth: String,
        @Query("page") page: Int = 1,
        @Query("language") language: String? = null
    ): TmdbMovieResponse

    @GET("tv/top_rated")
    suspend fun getTopTv(
        @Header("Authorization") auth: String,
        @Query("page") page: Int = 1,
        @Query("language") language: String? = null
    ): TmdbMovieResponse

    /**
     * Unlike the other list calls here, this one has no language parameter.
     */
    @GET("movie/upcoming")
    suspend fun getUpcomingMovies(
        @Header("Authorization") auth: String,
        @Query("page") page: Int = 1
    ): TmdbMovieResponse

    /**
     * Every filter is optional and is sent as given, so with_genres carries whatever id string the
     * caller builds.
     */
    @GET("discover/movie")
    suspend fun discoverMovies(
        @Header("Authorization") auth: String,
        @Query("with_genres") genres: String? = null,
        @Query("sort_by") sortBy: String? = null,
        @Query("page") page: Int = 1,
        @Query("language") language: String? = null,
        @Query("with_original_language") withOriginalLanguage: String? = null,
        @Query("with_watch_providers") watchProviders: String? = null,
        @Query("watch_region") watchRegion: String? = null,
        @Query("with_runtime.lte") withRuntimeLte: Int? = null,
        @Query("with_origin_country") withOriginCountry: String? = null,
        @Query("region") region: String? = null,
        @Query("year") year: String? = null,
        @Query("with_companies") withCompanies: String? = null
    ): TmdbMovieResponse

    /**
     * Has the TV-only first_air_date.gte and with_networks filters, but none of the runtime,
     * region, year or company filters that discoverMovies has.
     */
    @GET("discover/tv")
    suspend fun discoverTv(
        @Header("Authorization") auth: String,
        @Query("with_genres") genres: String? = null,
        @Query("sort_by") sortBy: String? = null,
        @Query("page") page: Int = 1,
        @Query("language") language: String? = null,
        @Query("with_original_language") withOriginalLanguage: String? = null,
        @Query("with_watch_providers") watchProviders: String? = null,
        @Query("watch_region") watchRegion: String? = null,
        @Query("with_origin_country") withOriginCountry: String? = null,
        @Query("first_air_date.gte") firstAirYearGte: String? = null,
        @Query("with_networks") withNetworks: String? = null
    ): TmdbMovieResponse

    /**
     * query is required, and Retrofit URL-encodes it, so raw user text with spaces can be passed.
     */
    @GET("search/movie")
    suspend fun searchMovies(
        @Header("Authorization") auth: String,
        @Query("query") query: String,
        @Query("language") language: String? = null
    ): TmdbMovieResponse

    @GET("search/tv")
    suspend fun searchTv(
        @Header("Authorization") auth: String,
        @Query("query") query: String,
        @Query("language") language: String? = null
    ): TmdbMovieResponse

    /**
     * No language parameter; each result maps to TmdbPerson, which keeps only id and name.
     */
    @GET("search/person")
    suspend fun searchPeople(
        @Header("Authorization") auth: String,
        @Query("query") query: String
    ): TmdbPersonResponse

    // The appended blocks fill TmdbMovie's credits, recommendations, videos, watch/providers and
    // external_ids; "" asks for the bare details.
    @GET("movie/{movie_id}")
    suspend fun getMovieDetails(
        @Header("Authorization") auth: String,
        @Path("movie_id") id: Long,
        @Query("language") language: String? = null,
        @Query("append_to_response") appendToResponse: String? = "credits,recommendations,videos,watch/providers,external_ids"
    ): TmdbMovie

    /**
     * Shows come back as TmdbMovie too, with the same default append list as getMovieDetails; the
     * id is a Long path segment.
     */
    @GET("tv/{series_id}")
    suspend fun getTvShowDetails(
        @Header("Authorization") auth: String,
        @Path("series_id") id: Long,
        @Query("language") language: String? = null,
        @Query("append_to_response") appendToResponse: String? = "credits,recommendations,videos,watch/providers,external_ids"
    ): TmdbMovie

    /**
     * season_number goes into the path: id 1399 and season 2 request tv/1399/season/2.
     */
    @GET("tv/{series_id}/season/{season_number}")
    suspend fun getTvSeasonDetails(
        @Header("Authorization") auth: String,
        @Path("series_id") id: Long,
        @Path("season_number") seasonNumber: Int,
        @Query("language") language: String? = null
    ): TmdbSeasonResponse

    /**
     * Here the path id comes before the header, so callers that pass arguments by position must
     * use this order.
     */
    @GET("company/{company_id}")
    suspend fun getCompanyDetails(
        @Path("company_id") id: Int,
        @Header("Authorization") auth: String
    ): ProductionCompany?

    @GET("https://api.jikan.moe/v4/anime")
    suspend fun searchJikan(@Query("q") query: String): JikanSearchResponse

    /**
     * The URL is absolute, so Retrofit ignores the TMDB base URL for this call; the Jikan anime id
     * is an Int path segment.
     */
    @GET("https://api.jikan.moe/v4/anime/{id}")
    suspend fun getAnimeById(@Path("id") id: Int): JikanAnimeResponse

    /**
     * page has no default, and filter is left out when null.
     */
    @GET("https://api.jikan.moe/v4/top/anime")
    suspend fun getTopJikan(@Query("page") page: Int, @Query("filter") filter: String? = null): JikanSearchResponse

    /**
     * Current-season anime, one page per call, with no filter.
     */
    @GET("https://api.jikan.moe/v4/seasons/now")
    suspend fun getSeasonNowJikan(@Query("page") page: Int): JikanSearchResponse

    /**
     * The whole URL is supplied at call time: an absolute URL replaces the base URL, and a
     * relative one resolves against it.
     */
    @GET
    suspend fun getAppVersionInfoFromUrl(@Url url: String): AppVersionInfo?
}
