package com.lanrelin.plus.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.repository.LanreLinRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = LanreLinRepository(NetworkClient.tmdbApi, application)

    private suspend fun loadContinueWatchingItems(
        historyIds: List<String>,
        apiKey: String?,
        existingItems: Map<String, ContinueWatchingItem>
    ): List<ContinueWatchingItem> = coroutineScope {
        // Loads at most the first 20 keys concurrently; awaitAll keeps history order, and keys
        // that yield null are dropped.
        historyIds.take(20).map { mediaKey ->
            async {
                loadContinueWatchingItem(
                    mediaKey = mediaKey,
                    apiKey = apiKey,
                    existingItems = existingItems
                )
            }
        }.awaitAll().filterNotNull()
    }

    private suspend fun loadContinueWatchingItem(
        mediaKey: String,
        apiKey: String?,
        existingItems: Map<String, ContinueWatchingItem>
    ): ContinueWatchingItem? {
        return try {
            // Strips the type prefix, so "tv_123" gives "123"; a key without "_" is used whole.
            val id = mediaKey.substringAfter("_")
            if (mediaKey.startsWith("anime_")) {
                val (position, _, episode) = repository.watchProgressFlow(mediaKey).first()
                // On a failed lookup, fall back to the cached or already loaded show
                val anime = try {
                    // A non-numeric id throws here and takes the fallback below.
                    repository.getAnimeShowById(id.toInt())
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    existingItems[mediaKey]?.anime ?: findLoadedAnime(id)
                } ?: return null
                return ContinueWatchingItem(
                    anime = anime,
                    progress = estimateAnimeWatchProgress(position),
                    progressPositionMs = position,
                    episode = episode
                )
            }
            if (apiKey.isNullOrBlank()) return null
            val isTV = mediaKey.startsWith("tv_")
            val movie = try {
                if (isTV) {
                    repository.getTvShowDetails(apiKey, id).copy(mediaType = "tv")
                } else {
                    repository.getMovieDetails(apiKey, id).copy(mediaType = "movie")
                }
            } catch (error: Exception) {
                // Rethrow cancellation so a cancelled load is not mistaken for a failed lookup and
                // replaced by cached data.
                if (error is CancellationException) throw error
                existingItems[mediaKey]?.movie
            } ?: return null
            // Non-anime progress is looked up by the bare id, while anime progress uses the full
            // mediaKey.
            val (position, season, episode) = repository.watchProgressFlow(id).first()
            ContinueWatchingItem(
                movie = movie,
                progress = estimateWatchProgress(position, isTV),
                progressPositionMs = position,
                season = season.takeIf { isTV },
                episode = episode.takeIf { isTV }
            )
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // Any other failure keeps the previously loaded item, or drops the key if there was
            // none.
            existingItems[mediaKey]
        }
    }

    // Without a genre: popular movies and TV series, loaded in parallel and mixed in random order.
    // With a genre: movies and TV series of that genre, most popular first.
    suspend fun fetchHomeBrowseMovies(apiKey: String, gId: String?, page: Int): List<TmdbMovie> =
        if (gId == null) coroutineScope {
            // Both requests start before either await, so they run concurrently; if one fails,
            // coroutineScope cancels the other and rethrows.
            val moviesDeferred = async {
                NetworkClient.tmdbApi
                    .discoverMovies(auth = "Bearer $apiKey", sortBy = "popularity.desc", page = page)
                    .results
            }
            val tvDeferred = async {
                NetworkClient.tmdbApi
                    .discoverTv(auth = "Bearer $apiKey", sortBy = "popularity.desc", page = page)
                    .results
                    .map { it.copy(mediaType = "tv") }
            }

            val movies = moviesDeferred.await()
            val tvSeries = tvDeferred.await()

            (movies + tvSeries).shuffled()
        } else coroutineScope {
            val moviesDeferred = async {
                // gId must parse as an Int, or toInt throws NumberFormatException, which cancels
                // the sibling request and fails the whole call.
                repository.fetchMoviesByGenre(apiKey, gId.toInt(), page)
            }
            val tvDeferred = async {
                repository.fetchTvByGenre(apiKey, gId.toInt(), page)
            }

            val movies = moviesDeferred.await()
            val tvSeries = tvDeferred.await()

            (movies + tvSeries).sortedByDescending { it.popularity }
        }

    // A failed industry request yields an empty section instead of an error.
    suspend fun fetchIndustrySections(apiKey: String): Pair<List<TmdbMovie>, List<TmdbMovie>> = coroutineScope {
        val bollywood = async {
            try {
                repository.fetchIndustry(apiKey, "bollywood")
            } catch (e: Throwable) {
                emptyList<TmdbMovie>()
            }
        }
        val hollywood = async {
            try {
                repository.fetchIndustry(apiKey, "hollywood")
            } catch (e: Throwable) {
                emptyList<TmdbMovie>()
            }
        }

        // These awaits do not throw on request failures, because each async catches its own.
        Pair(bollywood.await(), hollywood.await())
    }
}

internal suspend fun MainViewModel.fetchLiveTvData() {
    // All seven loads run concurrently, and a failure in one cancels the rest.
    coroutineScope {
        val channelsDeferred = async { loadChannels() }
        val categoriesDeferred = async { loadCategories() }
        val onlineDeferred = async { loadOnlineIds() }
        val iptvOrgStreamsDeferred = async { loadIptvOrgStreams() }
        val ratingsDeferred = async { loadRatings() }
        val favoritesDeferred = async { loadFavorites() }
        val historyDeferred = async { loadHistory() }

        val rawChannels = channelsDeferred.await()
        // An empty list throws here, which cancels the other loaders and leaves the state
        // unchanged.
        if (rawChannels.isEmpty()) throw Exception("Failed to load channel list")
        // Sorting by id hash gives an order that is the same on every load but does not follow the
        // ids' own order.
        val channels = rawChannels.sortedBy { it.id.hashCode() }
        val categories = categoriesDeferred.await()
        val online = (onlineDeferred.await() + iptvOrgStreamsDeferred.await()).toSet()
        val ratings = ratingsDeferred.await()
        // Server favorites merged with the locally stored ones
        val favorites = (favoritesDeferred.await() + UserDataStore.localTvFavorites.toList()).toSet()
        // The prefix keeps Live TV ids apart from other saved ids in the shared savedIds set.
        val liveTvSavedKeys = favorites.map { "livetv_$it" }.toSet()
        val history = historyDeferred.await()
        _uiState.value.countryCode

        _uiState.update { s ->
            s.copy(
                liveTvChannels = channels, liveTvFiltered = channels,
                liveTvDisplayed = channels.take(30),
                hasMoreTvChannels = channels.size > 30,
                liveTvCategories = categories,
                liveTvSelectedCountry = "Global",
                onlineChannelIds = online.toSet(), channelRatings = ratings,
                liveTvFavorites = favorites,
                savedIds = s.savedIds + liveTvSavedKeys,
                isLoading = false, serverHistory = history
            )
        }
        // Runs after the update so the filters read the new channel list.
        applyLiveTvFilters()
    }
}
