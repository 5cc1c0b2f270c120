/*
 * Fetches custom sources for the player screen's title and publishes them into shared Compose
 * state. It takes the id, media type, season and episode from the screen, asks the repository,
 * then replaces the whole list.
 */
package com.lanrelin.plus.ui

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CustomSource
import com.lanrelin.plus.data.CustomSourcesRepository
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.CoroutineScope

internal class LoadCustomSourcesEffect137(
    private val customRepo: CustomSourcesRepository,
    private val currentScreen: Screen,
    private val rawCustomSources: MutableState<List<CustomSource>>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Precondition: currentScreen must be Screen.Player, or this cast throws
        // ClassCastException.
        val tmdbId = (currentScreen as Screen.Player).movie.tmdbID.toString()
        // Any non-null season forces "tv", even when the movie is not flagged as TV.
        val mediaTypeStr = if (currentScreen.movie.isTv || currentScreen.tvSeason != null) "tv" else "movie"
        val season = currentScreen.tvSeason
        val episode = currentScreen.tvEpisode
        val sources = customRepo.fetchSources(tmdbId, mediaTypeStr, season, episode)
        rawCustomSources.value = sources
    }
}
