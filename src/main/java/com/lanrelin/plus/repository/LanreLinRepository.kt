/*
 * Serves as the data layer the screens call. It forwards settings, saved-list, watch-history and
 * search-history reads and writes to AppDataStore with the held Context, wraps TmdbApi calls for
 * TMDB and Jikan content, and queries subtitle and app-version endpoints. TMDB result lists are
 * tagged as "movie" or "tv" through asMovies or asTvShows, so later code can branch on mediaType,
 * while Jikan anime is mapped to MegaPlayShow. Detail lookups share one in-memory cache keyed by
 * kind, id and language, and fetchSavedMovies goes through that cache as well. The subtitle calls
 * use their own OkHttp client and turn failures into empty or false results, while most TMDB list
 * calls let exceptions reach the caller.
 */
package com.lanrelin.plus.repository

import android.content.Context
import android.util.Log
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.data.AppVersionInfo
import com.lanrelin.plus.data.JikanAnime
import com.lanrelin.plus.data.LanguageManager
import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.MyListItem
import com.lanrelin.plus.data.SubtitleSearchResult
import com.lanrelin.plus.data.TmdbApi
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TmdbSeasonResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The Context is used only to reach AppDataStore and the cache directory, and api serves every
 * TMDB and Jikan request, including the app-version lookup.
 */
class LanreLinRepository(val api: TmdbApi, private val context: Context) {

    /**
     * Holds finished detail objects under keys such as "movie_550_fr-FR" or "tv_1399_en-US", so
     * the same id fetched in two languages takes two entries. No code here removes entries, so a
     * cached value lasts as long as this repository instance.
     */
    private val movieDetailsCache = ConcurrentHashMap<String, TmdbMovie>()

    /**
     * Only searchSubtitles and getSubtitleUrl use this client; all TMDB and Jikan traffic goes
     * through api instead.
     */
    private val httpClient = OkHttpClient.Builder().addInterceptor(com.lanrelin.plus.data.StubInterceptor).build()

    // ─── DataStore passthrough ────────────────────────────────────────────────
    fun apiKeyFlow() = AppDataStore.apiKeyFlow(context)
    /**
     * Each of these flows is read from AppDataStore with this repository's Context, so callers
     * never need a Context of their own.
     */
    fun savedIdsFlow() = AppDataStore.savedIdsFlow(context)
    fun watchHistoryIdsFlow() = AppDataStore.watchHistoryIdsFlow(context)
    fun appPreferencesFlow() = AppDataStore.appPreferencesFlow(context)
    fun homeScreenCacheFlow() = AppDataStore.homeScreenCacheFlow(context)

    /**
     * Passing null is allowed by the signature, and AppDataStore decides how a null cache is
     * stored.
     */
    suspend fun saveHomeScreenCache(json: String?) = AppDataStore.saveHomeScreenCache(context, json)
    suspend fun saveApiKey(apiKey: String) = AppDataStore.saveApiKey(context, apiKey)
    suspend fun saveThemeMode(mode: String) = AppDataStore.saveThemeMode(context, mode)
    suspend fun saveAccentColor(color: String) = AppDataStore.saveAccentColor(context, color)

    fun myListCacheFlow() = AppDataStore.myListCacheFlow(context)
    suspend fun setMyListCache(items: List<MyListItem>) = AppDataStore.setMyListCache(context, items)

    suspend fun savePlaybackQuality(quality: String) = AppDataStore.savePlaybackQuality(context, quality)
    suspend fun saveLanguage(language: String) = AppDataStore.saveLanguage(context, language)
    suspend fun saveSubtitlesEnabled(enabled: Boolean) = AppDataStore.saveSubtitlesEnabled(context, enabled)
    suspend fun saveNotificationsEnabled(enabled: Boolean) = AppDataStore.saveNotificationsEnabled(context, enabled)
    suspend fun saveReducedMotion(enabled: Boolean) = AppDataStore.saveReducedMotion(context, enabled)
    suspend fun saveStartTrailersMuted(muted: Boolean) = AppDataStore.saveStartTrailersMuted(context, muted)
    suspend fun saveHybridMode(enabled: Boolean) = AppDataStore.saveHybridMode(context, enabled)
    suspend fun saveDefaultServerIndex(index: Int) = AppDataStore.saveDefaultServerIndex(context, index)

    /**
     * Runs on the IO dispatcher because it deletes files. all stops at the first top-level entry
     * whose recursive delete fails and returns false, leaving the later entries in place. It
     * returns true when every entry was deleted, when the directory is empty, or when listFiles
     * gives null.
     */
    suspend fun clearCache(): Boolean = withContext(Dispatchers.IO) {
        context.cacheDir.listFiles()?.all { it.deleteRecursively() } ?: true
    }

    /**
     * Works like a toggle on a snapshot. It takes the current set once with first(), and if add
     * returns false the id was already present, so it is removed instead. Example: with {"10"},
     * toggling "10" gives {} and toggling "20" gives {"10","20"}.
     */
    suspend fun toggleSaved(id: String) {
        val current = AppDataStore.savedIdsFlow(context).first().toMutableSet()
        if (!current.add(id)) current.remove(id)
        AppDataStore.setSavedIds(context, current)
    }

    // ─── TMDB: Home screen ────────────────────────────────────────────────────

    suspend fun fetchTrending(apiKey: String, language: String = LanguageManager.getTMDBLanguageCode()): List<TmdbMovie> {
        // Fetches only page 1 of each list, one after the other, and returns every movie followed
        // by every TV show, with no merging by popularity. If either call throws, the whole method
        // throws.
        val trendingMoviesResponse = api.getTrendingMovies("Bearer $apiKey", 1, language)
        val trendingTvResponse = api.getTrendingTv("Bearer $apiKey", 1, language)
        return asMovies(trendingMoviesResponse.results) + asTvShows(trendingTvResponse.results)
    }
    
    suspend fun fetchTrendingMovies(apiKey: String, page: Int = 1, language: String = LanguageManager.getTMDBLanguageCode()): List<TmdbMovie> {
        // Each paged helper below sends the key as a bearer token and tags the page's results with
        // a fixed mediaType. Nothing is cached, so asking for the same page twice hits the network
        // twice.
        return asMovies(api.getTrendingMovies("Bearer $apiKey", page, language).results)
    }
    
    suspend fun fetchTrendingTv(apiKey: String, page: Int = 1, language: String = LanguageManager.getTMDBLanguageCode()): List<TmdbMovie> {
        return asTvShows(api.getTrendingTv("Bearer $apiKey", page, language).results)
    }

    // Fetch individual categories with pagination
    suspend fun fetchRecentMovies(apiKey: String, page: Int = 1, language: String = LanguageManager.getTMDBLanguageCode()): List<TmdbMovie> {
        return asMovies(api.getRecentMovies("Bearer $apiKey", page, language).results)
    }
    
    suspend fun fetchRecentTv(apiKey: String, page: Int = 1, language: String = LanguageManager.getTMDBLanguageCode()): List<TmdbMovie> {
        return asTvShows(api.getRecentTv("Bearer $apiKey", page, language).results)
    }
    
    suspend fun fetchTopMovies(apiKey: String, page: Int = 1, language: String = LanguageManager.getTMDBLanguageCode()): List<TmdbMovie> {
        return asMovies(api.getTopMovies("Bearer $apiKey", page, language).results)
    }
    
    suspend fun fetchTopTv(apiKey: String, page: Int = 1, language: String = LanguageManager.getTMDBLanguageCode()): List<TmdbMovie> {
        return asTvShows(api.getTopTv("Bearer $apiKey", page, language).results)
    }

    // ─── Anime ────────────────────────────────────────────────────────────────

    suspend fun fetchTrendingAnime(page: Int = 1): List<MegaPlayShow> = withContext(Dispatchers.IO) {
        // Uses the top list with the "airing" filter, which is what sets it apart from
        // fetchTopAnime's unfiltered top list. Both reach the same mapping to MegaPlayShow.
        api.getTopJikan(page, filter = "airing").data.toMegaPlayShows()
    }

    suspend fun fetchRecentAnime(page: Int = 1): List<MegaPlayShow> = withContext(Dispatchers.IO) {
        // Jikan results carry no language argument, so these anime lists ignore the app language
        // setting.
        api.getSeasonNowJikan(page).data.toMegaPlayShows()
    }

    suspend fun fetchTopAnime(page: Int = 1): List<MegaPlayShow> = withContext(Dispatchers.IO) {
        api.getTopJikan(page).data.toMegaPlayShows()
    }

    suspend fun fetchTmdbAnime(apiKey: String, page: Int = 1): List<TmdbMovie> = withContext(Dispatchers.IO) {
        // Queries TV and movies as animation with Japanese original language. Each query fails on
        // its own into an empty list, so one failing side still returns the other's results, and a
        // page where both fail returns an empty list instead of throwing.
        val tvResults = runCatching {
            asTvShows(api.discoverTv("Bearer $apiKey", genres = "16", withOriginalLanguage = "ja", page = page).results)
        }.getOrDefault(emptyList())
        
        val movieResults = runCatching {
            asMovies(api.discoverMovies("Bearer $apiKey", genres = "16", withOriginalLanguage = "ja", page = page).results)
        }.getOrDefault(emptyList())
        (tvResults + movieResults)
            .filter { movie ->
                movie.genreIds?.contains(16) == true ||
                    movie.genres?.any { it.id == 16 || it.name.equals("Animation", ignoreCase = true) } == true
            }
            .distinctBy { it.tmdbID }
            .sortedByDescending { it.popularity }
    }

    // ─── TMDB: Search ─────────────────────────────────────────────────────────

    suspend fun searchMovies(apiKey: String, query: String, language: String = LanguageManager.getTMDBLanguageCode()): List<TmdbMovie> =
        asMovies(api.searchMovies("Bearer $apiKey", query.trim(), language = language).results)

    /**
     * The query is trimmed before it is sent, so "  dune " and "dune" give the same request. An
     * empty query after trimming is still passed on to the API.
     */
    suspend fun searchTv(apiKey: String, query: String, language: String = LanguageManager.getTMDBLanguageCode()): List<TmdbMovie> =
        asTvShows(api.searchTv("Bearer $apiKey", query.trim(), language = language).results)

    // ─── TMDB: Movie details ──────────────────────────────────────────────────

    suspend fun getMovieDetails(apiKey: String, movieId: String, language: String = LanguageManager.getTMDBLanguageCode()): TmdbMovie {
        // A non-numeric id throws before the cache or network is touched. fetchSavedMovies relies
        // on that exception to move on to the TV lookup.
        val id = movieId.toLongOrNull() ?: throw IllegalArgumentException("Invalid movie ID: $movieId")
        val cacheKey = "movie_${id}_$language"

        // A cache hit returns at once, even when the cached object was stored with blank fields
        // after a failed English fallback.
        movieDetailsCache[cacheKey]?.let { return it }

        // The detail response is tagged "movie" here, so both the cached and the merged results
        // carry that mediaType.
        val response = api.getMovieDetails("Bearer $apiKey", id, language).copy(mediaType = "movie")

        // An entry counts as complete only when both title and overview are non-blank. For "en-US"
        // the response is cached as it stands, because an English retry would request the same
        // thing.
        val hasCompleteMetadata = !response.title.isNullOrBlank() && !response.overview.isNullOrBlank()
        if (hasCompleteMetadata || language == "en-US") {
            movieDetailsCache[cacheKey] = response
            return response
        }

        // Fallback: try English for missing metadata fields
        val enResponse = try {
            // If the English request throws, the partial localized response is cached and
            // returned. Later calls for that key then get it straight from the cache with no new
            // attempt.
            api.getMovieDetails("Bearer $apiKey", id, "en-US")
        } catch (e: Exception) {
            movieDetailsCache[cacheKey] = response
            return response
        }
        // The order of preference is the localized title, then the English title, then the
        // localized name. Example: fr-FR title "" and en-US title "Heat" give "Heat". If every
        // candidate is blank, the title becomes null.
        val title = listOf(response.title, enResponse.title, response.name)
            .firstOrNull { !it.isNullOrBlank() }
        val overview = listOf(response.overview, enResponse.overview)
            .firstOrNull { !it.isNullOrBlank() }

        // Only title and overview are taken from the English response; every other field,
        // including mediaType, comes from the localized one.
        val mergedResponse = response.copy(title = title, overview = overview)
        movieDetailsCache[cacheKey] = mergedResponse
        return mergedResponse
    }

    suspend fun getTvShowDetails(apiKey: String, tvId: String, language: String = LanguageManager.getTMDBLanguageCode()): TmdbMovie {
        // This mirrors getMovieDetails with "tv_" keys and the name field. It shares the same
        // cache map, and the distinct prefix keeps movie 1399 and show 1399 apart.
        val id = tvId.toLongOrNull() ?: throw IllegalArgumentException("Invalid TV ID: $tvId")
        val cacheKey = "tv_${id}_$language"

        movieDetailsCache[cacheKey]?.let { return it }

        val response = api.getTvShowDetails("Bearer $apiKey", id, language).copy(mediaType = "tv")

        // TV entries are judged by name instead of title, since that is the field checked for
        // completeness here.
        val hasCompleteMetadata = !response.name.isNullOrBlank() && !response.overview.isNullOrBlank()
        if (hasCompleteMetadata || language == "en-US") {
            movieDetailsCache[cacheKey] = response
            return response
        }

        // Fallback: try English for missing metadata fields
        val enResponse = try {
            // A failed English request caches and returns the localized response unchanged, just
            // as on the movie side.
            api.getTvShowDetails("Bearer $apiKey", id, "en-US")
        } catch (e: Exception) {
            movieDetailsCache[cacheKey] = response
            return response
        }
        // The order of preference is the localized name, then the English name, then the localized
        // title, so a show with no name can still borrow a title.
        val name = listOf(response.name, enResponse.name, response.title)
            .firstOrNull { !it.isNullOrBlank() }
        val overview = listOf(response.overview, enResponse.overview)
            .firstOrNull { !it.isNullOrBlank() }

        val mergedResponse = response.copy(name = name, overview = overview)
        movieDetailsCache[cacheKey] = mergedResponse
        return mergedResponse
    }

    /**
     * Season data goes straight through to the API and is not stored in the detail cache.
     */
    suspend fun fetchTvSeason(apiKey: String, tvId: Long, seasonNumber: Int, language: String = LanguageManager.getTMDBLanguageCode()): TmdbSeasonResponse =
        api.getTvSeasonDetails("Bearer $apiKey", tvId, seasonNumber, language)

    // ─── Saved movies ─────────────────────────────────────────────────────────

    suspend fun fetchSavedMovies(apiKey: String, movieIds: Set<String>, language: String = LanguageManager.getTMDBLanguageCode()): List<TmdbMovie> = coroutineScope {
        // Starts one concurrent lookup for each id. Each id is tried as a movie first and as TV
        // only when that throws, so an id that exists as a movie is never looked up as a show. Ids
        // that fail both ways are dropped, and an empty set gives an empty list.
        movieIds.map { id ->
            async {
                runCatching { getMovieDetails(apiKey, id, language) }.getOrNull()
                    ?: runCatching { getTvShowDetails(apiKey, id, language) }.getOrNull()
            }
        }.awaitAll().filterNotNull()
    }

    // ─── Subtitle API ─────────────────────────────────────────────────────────

    suspend fun searchSubtitles(
        tmdbId: String,
        mediaType: String,
        season: Int?,
        episode: Int?,
        languages: String,
        subdlApiKey: String,
        wyzieApiKey: String
    ): SubtitleSearchResult = withContext(Dispatchers.IO) {
        // Results from both sources build up in this list, so what the first source found survives
        // even when the second one fails.
        val allSubtitles = mutableListOf<com.lanrelin.plus.data.SubtitleItem>()
        try {
            // Primary search: SubDL
            val subtitleUrl = "https://api.subdl.com/api/v1/subtitles"
            
            // Only the API key is URL-encoded here. tmdbId, mediaType and languages are added to
            // the URL as given, and season and episode are added only when they are not null.
            var apiUrl = "$subtitleUrl?api_key=${URLEncoder.encode(subdlApiKey, "UTF-8")}&tmdb_id=$tmdbId&type=$mediaType"
            if (season != null) {
                apiUrl += "&season_number=$season"
            }
            if (episode != null) {
                apiUrl += "&episode_number=$episode"
            }
            apiUrl += "&languages=$languages"
            
            try {
                // use closes the response on every path. A non-success status, a missing body or
                // an absent "subtitles" array simply adds nothing, and any exception is caught
                // here so the secondary search still runs.
                httpClient.newCall(Request.Builder().url(apiUrl).build()).execute().use { response ->
                if (response.isSuccessful) {
                    val jsonBody = response.body?.string()
                    if (jsonBody != null) {
                        val apiResponse = JSONObject(jsonBody)
                        val subtitlesArray = apiResponse.optJSONArray("subtitles")
                        if (subtitlesArray != null) {
                            // Missing fields turn into empty strings instead of failing the item,
                            // so an entry with no download_url is still added.
                            for (i in 0 until subtitlesArray.length()) {
                                val subObj = subtitlesArray.getJSONObject(i)
                                allSubtitles.add(
                                    com.lanrelin.plus.data.SubtitleItem(
                                        id = subObj.optString("id", ""),
                                        releaseName = subObj.optString("release_name", ""),
                                        language = subObj.optString("language", ""),
                                        downloadUrl = subObj.optString("download_url", ""),
                                        quality = subObj.optString("quality", "")
                                    )
                                )
                            }
                        }
                    }
                }
                }
            } catch (e: Exception) {
                // Silent failure for subtitle search
            }

            // Try WyzieAPI as secondary search (if API key provided)
            if (wyzieApiKey.isNotEmpty()) {
                // This search runs only when a non-empty key is given. Unlike the first request,
                // it sends season and episode under the parameter names "season" and "episode".
                try {
                    val wyzieUrl = "https://wyzieapi.com/api/v1/subtitles/search"
                    
                    var wyzieApiUrl = "$wyzieUrl?api_key=${URLEncoder.encode(wyzieApiKey, "UTF-8")}&tmdb_id=$tmdbId&type=$mediaType"
                    if (season != null) {
                        wyzieApiUrl += "&season=$season"
                    }
                    if (episode != null) {
                        wyzieApiUrl += "&episode=$episode"
                    }
                    wyzieApiUrl += "&languages=$languages"
                    
                    httpClient.newCall(Request.Builder().url(wyzieApiUrl).build()).execute().use { wyzieResponse ->
                    if (wyzieResponse.isSuccessful) {
                        val jsonBody = wyzieResponse.body?.string()
                        if (jsonBody != null) {
                            val apiResponse = JSONObject(jsonBody)
                            // This source lists its results under "data", not "subtitles".
                            val dataArray = apiResponse.optJSONArray("data")
                            if (dataArray != null) {
                                for (i in 0 until dataArray.length()) {
                                    val subObj = dataArray.getJSONObject(i)
                                    val resultId = subObj.optString("id", "")
                                    // An id already in the list, from either source, is skipped,
                                    // so duplicates from this source are dropped as well. Example:
                                    // if the first source returned an entry with id "", every
                                    // later entry with id "" is skipped too.
                                    if (allSubtitles.none { it.id == resultId }) {
                                        allSubtitles.add(
                                            com.lanrelin.plus.data.SubtitleItem(
                                                id = resultId,
                                                releaseName = subObj.optString("release_name", ""),
                                                language = subObj.optString("language", ""),
                                                downloadUrl = subObj.optString("download_url", ""),
                                                quality = subObj.optString("quality", "")
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    }
                } catch (e: Exception) {
                    // Silent failure for secondary search
                }
            }

            // availableLanguages keeps each language once, in the order it was first seen.
            // totalResults always equals the subtitle list size.
            SubtitleSearchResult(
                tmdbId = tmdbId,
                mediaType = mediaType,
                season = season,
                episode = episode,
                availableLanguages = allSubtitles.map { it.language }.distinct(),
                subtitles = allSubtitles,
                totalResults = allSubtitles.size
            )
        } catch (_: Exception) {
            // Reached only when something outside the two inner try blocks throws. It then returns
            // an empty result with the request fields echoed back.
            SubtitleSearchResult(
                tmdbId = tmdbId,
                mediaType = mediaType,
                season = season,
                episode = episode,
                availableLanguages = emptyList(),
                subtitles = emptyList(),
                totalResults = 0
            )
        }
    }

    /**
     * The Boolean is true only when a success response with a body was parsed. Even then the
     * string is null if the JSON has no "url" field, so callers must check both values.
     */
    suspend fun getSubtitleUrl(fileId: String): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        try {
            val url = "https://subdlapi.op/download/$fileId"
            
            val request = Request.Builder()
                .url(url)
                .build()
            
            httpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val jsonBody = response.body?.string()
                if (jsonBody != null) {
                    val json = JSONObject(jsonBody)
                    // The early return leaves withContext from inside use, and the response is
                    // still closed on the way out.
                    return@withContext true to json.optString("url", null)
                }
            }
            }
            // Reached on a non-success status or a missing body.
            false to null
        } catch (_: Exception) {
            false to null
        }
    }

    // ─── Watch history ────────────────────────────────────────────────────────

    fun watchProgressFlow(movieId: String): Flow<Triple<Long, Int, Int>> =
        AppDataStore.watchHistoryFlow(context, movieId)

    /**
     * Season and episode default to null for movies. How they are stored is left to AppDataStore.
     */
    suspend fun saveWatchProgress(
        movieId: String,
        positionMs: Long,
        season: Int? = null,
        episode: Int? = null
    ) = AppDataStore.saveWatchProgress(context, movieId, positionMs, season, episode)

    /**
     * Anime progress is stored per episode number, with position 0 when the caller gives none.
     */
    suspend fun saveAnimeWatchProgress(animeId: String, episode: Int, positionMs: Long = 0L) =
        AppDataStore.saveAnimeWatchProgress(context, animeId, episode, positionMs)

    suspend fun clearWatchHistory() = AppDataStore.clearWatchHistory(context)

    // ─── Search history ───────────────────────────────────────────────────────

    fun searchHistoryFlow() = AppDataStore.searchHistoryFlow(context)
    suspend fun addSearchQuery(query: String) = AppDataStore.addSearchQuery(context, query)
    suspend fun removeSearchQuery(query: String) = AppDataStore.removeSearchQuery(context, query)
    suspend fun clearSearchHistory() = AppDataStore.clearSearchHistory(context)

    // ─── Jikan / MAL ──────────────────────────────────────────────────────────

    suspend fun searchAnime(query: String): List<MegaPlayShow> = withContext(Dispatchers.IO) {
        // The query goes to Jikan as given, without the trimming that the TMDB searches apply.
        val response = api.searchJikan(query)
        response.data.toMegaPlayShows()
    }

    suspend fun getAnimeById(malId: Int): com.lanrelin.plus.data.JikanAnime {
        // Returns the raw Jikan object without mapping, for callers that need fields MegaPlayShow
        // lacks.
        return api.getAnimeById(malId).data
    }

    suspend fun getAnimeShowById(malId: Int): MegaPlayShow? {
        // Maps a one-element list, so first() always finds an item and the result is never
        // actually null. A failed request throws instead.
        val anime = api.getAnimeById(malId).data
        return listOf(anime).toMegaPlayShows().first()
    }

    // ─── App version ──────────────────────────────────────────────────────────

    suspend fun fetchAppVersionInfo(): AppVersionInfo? = withContext(Dispatchers.IO) {
        // The backup endpoint is queried only when the primary one throws or returns null. If both
        // fail, the method returns null, and the primary failure is logged as a warning while the
        // backup failure is logged as an error.
        val primaryUrl = "https://app-updates.example/api/app_version.php"
        val backupUrl = "https://app-updates-backup.example/api/app_version.php"

        val primaryResult = try {
            api.getAppVersionInfoFromUrl(primaryUrl)
        } catch (error: Exception) {
            Log.w("LanreLinRepository", "Primary version check failed at $primaryUrl: ${error.message}")
            null
        }
        // A null primary result is treated like a failure and falls through to the backup.
        if (primaryResult != null) return@withContext primaryResult

        return@withContext try {
            api.getAppVersionInfoFromUrl(backupUrl)
        } catch (error: Exception) {
            Log.e("LanreLinRepository", "Secondary version check failed at $backupUrl: ${error.message}")
            null
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    internal fun asMovies(movies: List<TmdbMovie>): List<TmdbMovie> =
        movies.map { it.copy(mediaType = "movie") }

    /**
     * Like asMovies, this copies each item with a new mediaType and leaves every other field
     * unchanged.
     */
    internal fun asTvShows(shows: List<TmdbMovie>): List<TmdbMovie> =
        shows.map { it.copy(mediaType = "tv") }

    /**
     * Missing episode counts become 0, and a missing score becomes "N/A". Scores are formatted to
     * one decimal with the default locale, so 8.46 shows as "8.5", or "8,5" under a comma-decimal
     * locale.
     */
    private fun List<JikanAnime>.toMegaPlayShows(): List<MegaPlayShow> = map { anime ->
        MegaPlayShow(
            animeMalID = anime.malId.toString(),
            title = anime.title,
            image = anime.images.jpg.imageUrl,
            animeType = anime.type,
            episodeCount = anime.episodes ?: 0,
            score = anime.score?.let { "%.1f".format(it) } ?: "N/A"
        )
    }

    // ─── Discovery Pages Support ──────────────────────────────────────────────

    /**
     * Fetch content by genre (both movies and TV shows)
     */
    suspend fun fetchContentByGenre(
        apiKey: String,
        genreId: Int,
        page: Int = 1,
        language: String = LanguageManager.getTMDBLanguageCode()
    ): List<TmdbMovie> = coroutineScope {
        // Both requests run concurrently inside coroutineScope, so if either throws, the other is
        // cancelled and the exception reaches the caller.
        val movies = async { fetchMoviesByGenre(apiKey, genreId, page, language) }
        val tv = async { fetchTvByGenre(apiKey, genreId, page, language) }
        
        val moviesResult = movies.await()
        val tvResult = tv.await()
        
        // Interleave results (alternate movie, tv, movie, tv...)
        val combined = mutableListOf<TmdbMovie>()
        // The results alternate movie and TV until the shorter list runs out, and then the longer
        // list's remainder follows. Example: 3 movies and 1 show give m0, t0, m1, m2.
        val maxSize = maxOf(moviesResult.size, tvResult.size)
        for (i in 0 until maxSize) {
            if (i < moviesResult.size) combined.add(moviesResult[i])
            if (i < tvResult.size) combined.add(tvResult[i])
        }
        combined
    }

    /**
     * Fetch movies by genre with TMDB API
     */
    suspend fun fetchMoviesByGenre(
        apiKey: String,
        genreId: Int,
        page: Int = 1,
        language: String = LanguageManager.getTMDBLanguageCode()
    ): List<TmdbMovie> {
        // The genre id is sent as a string, so the discovery query is for this single genre.
        return asMovies(api.discoverMovies(
            auth = "Bearer $apiKey",
            genres = genreId.toString(),
            page = page,
            language = language
        ).results)
    }

    /**
     * Fetch TV shows by genre with TMDB API
     */
    suspend fun fetchTvByGenre(
        apiKey: String,
        genreId: Int,
        page: Int = 1,
        language: String = LanguageManager.getTMDBLanguageCode()
    ): List<TmdbMovie> {
        // TV genre ids differ from movie ids for some genres on TMDB, so the same genreId may
        // match different things on each side.
        return asTvShows(api.discoverTv(
            auth = "Bearer $apiKey",
            genres = genreId.toString(),
            page = page,
            language = language
        ).results)
    }

    /**
     * Fetch movies by streaming provider
     */
    suspend fun fetchMoviesByProvider(
        apiKey: String,
        providerId: Int,
        page: Int = 1,
        region: String = "US",
        language: String = LanguageManager.getTMDBLanguageCode()
    ): List<TmdbMovie> {
        // The region defaults to "US" because provider availability is filtered by watchRegion.
        return asMovies(api.discoverMovies(
            auth = "Bearer $apiKey",
            watchProviders = providerId.toString(),
            watchRegion = region,
            page = page,
            language = language
        ).results)
    }

    /**
     * Fetch TV shows by streaming provider
     */
    suspend fun fetchTvByProvider(
        apiKey: String,
        providerId: Int,
        page: Int = 1,
        region: String = "US",
        language: String = LanguageManager.getTMDBLanguageCode()
    ): List<TmdbMovie> {
        // Mirrors fetchMoviesByProvider for TV, with the same "US" default region.
        return asTvShows(api.discoverTv(
            auth = "Bearer $apiKey",
            watchProviders = providerId.toString(),
            watchRegion = region,
            page = page,
            language = language
        ).results)
    }

    /**
     * Fetch movies by genre and provider combination
     */
    suspend fun fetchMoviesByGenreAndProvider(
        apiKey: String,
        genreId: Int,
        providerId: Int,
        page: Int = 1,
        region: String = "US",
        language: String = LanguageManager.getTMDBLanguageCode()
    ): List<TmdbMovie> {
        // Genre and provider filters are sent together in one request.
        return asMovies(api.discoverMovies(
            auth = "Bearer $apiKey",
            genres = genreId.toString(),
            watchProviders = providerId.toString(),
            watchRegion = region,
            page = page,
            language = language
        ).results)
    }

    /**
     * Fetch short-form content from the short drama feed,
     * falling back to short-runtime TMDB movies when it can't be parsed
     */
    suspend fun fetchShorts(apiKey: String, page: Int = 1): List<TmdbMovie> {
        // A null feed response returns an empty list without trying the TMDB fallback. The
        // fallback runs only when the response exists but parsing fails.
        val response = ApiClient.getShortDrama(type = "trending", page = page) ?: return emptyList()
        return try {
            val jsonObj = JSONObject(response)
            val resultsArray = jsonObj.getJSONArray("results")
            val listType = object : TypeToken<List<TmdbMovie>>() {}.type
            // Items parsed from the feed keep whatever mediaType the JSON carries, since they do
            // not pass through asMovies. A missing "results" array or bad JSON throws into the
            // fallback below.
            Gson().fromJson<List<TmdbMovie>>(resultsArray.toString(), listType)!!
        } catch (e: Exception) {
            // The fallback asks for the most popular movies with a runtime of at most 30 minutes
            // and no language argument. An exception here reaches the caller.
            asMovies(api.discoverMovies(
                auth = "Bearer $apiKey",
                withRuntimeLte = 30,
                sortBy = "popularity.desc",
                page = page
            ).results)
        }
    }

    /**
     * Fetch movies and TV shows by country using TMDB's withOriginCountry
     */
    suspend fun fetchByCountry(
        apiKey: String,
        countryCode: String,
        page: Int = 1,
        language: String = LanguageManager.getTMDBLanguageCode()
    ): List<TmdbMovie> {
        // Movies and TV are requested concurrently. Unlike fetchContentByGenre, the two lists are
        // merged and sorted by popularity instead of interleaved.
        return coroutineScope {
            val movies = async {
                asMovies(api.discoverMovies(
                    auth = "Bearer $apiKey",
                    withOriginCountry = countryCode.uppercase(),
                    page = page,
                    language = language
                ).results)
            }
            val tv = async {
                asTvShows(api.discoverTv(
                    auth = "Bearer $apiKey",
                    withOriginCountry = countryCode.uppercase(),
                    page = page,
                    language = language
                ).results)
            }
            val moviesResult = movies.await()
            val tvResult = tv.await()
            (moviesResult + tvResult).sortedByDescending { it.popularity }
        }
    }

    /**
     * Fetch movies by ORIGINAL language (filters by where content was made)
     */
    suspend fun fetchByLanguage(
        apiKey: String,
        languageCode: String,
        page: Int = 1,
        language: String = LanguageManager.getTMDBLanguageCode()
    ): List<TmdbMovie> {
        // languageCode filters by original language, while language only sets the language of the
        // returned text.
        return asMovies(api.discoverMovies(
            auth = "Bearer $apiKey",
            withOriginalLanguage = languageCode,
            page = page,
            language = language
        ).results)
    }

    /**
     * Fetch movies by film industry, filtered by origin country
     * (and original language for Bollywood).
     */
    suspend fun fetchIndustry(
        apiKey: String,
        industry: String,
        page: Int = 1,
        language: String = LanguageManager.getTMDBLanguageCode()
    ): List<TmdbMovie> {
        // The region comes from the device locale and falls back to "US" when the locale has no
        // country. It is sent as watchRegion for every industry.
        val userRegion = java.util.Locale.getDefault().country.ifBlank { "US" }
        
        // Matching ignores case, so "Bollywood" works. An unknown industry returns an empty list
        // without any request.
        return when (industry.lowercase()) {
            "nollywood" -> {
                // Nigerian cinema
                asMovies(api.discoverMovies(
                    auth = "Bearer $apiKey",
                    watchRegion = userRegion,
                    withOriginCountry = "NG",
                    page = page,
                    language = language
                ).results)
            }
            "bollywood" -> {
                // Indian cinema in Hindi
                asMovies(api.discoverMovies(
                    auth = "Bearer $apiKey",
                    watchRegion = userRegion,
                    withOriginCountry = "IN",
                    withOriginalLanguage = "hi",
                    page = page,
                    language = language
                ).results)
            }
            "hollywood" -> {
                // American cinema
                asMovies(api.discoverMovies(
                    auth = "Bearer $apiKey",
                    watchRegion = userRegion,
                    withOriginCountry = "US",
                    page = page,
                    language = language
                ).results)
            }
            else -> emptyList()
        }
    }

    /**
     * Fetch trending by user's REGION/COUNTRY
     */
    suspend fun fetchTrendingByRegion(
        apiKey: String,
        region: String,
        language: String = LanguageManager.getTMDBLanguageCode()
    ): List<TmdbMovie> {
        // This always asks for page 1, with the same code sent as both the release region and the
        // watch region.
        return asMovies(api.discoverMovies(
            auth = "Bearer $apiKey",
            region = region,
            watchRegion = region,
            sortBy = "popularity.desc",
            page = 1,
            language = language
        ).results)
    }
}
