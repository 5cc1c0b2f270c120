package com.lanrelin.plus.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lanrelin.plus.repository.LanreLinRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LanreLinRepository(application)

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

}
