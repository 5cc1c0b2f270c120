/*
 * Takes the first 15 trending TV shows from the core content, fills in season data through a TMDB
 * details request where it is missing, and writes the list into the view model's UI state.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.NetworkClient
import kotlinx.coroutines.flow.update

internal class HomeContentTvLoader(
    private val core: MainViewModel.CoreContent,
    private val model: MainViewModel,
    private val apiKey: String,
) {
    suspend fun load() {
        try {
            val trendingTvRaw = core.trendingTv.take(15)
            // A show is kept as is only when it has both a season count and a non-empty season
            // list.
            val enrichedTv = trendingTvRaw.map { tv ->
                if (tv.numberOfSeasons != null && !tv.seasons.isNullOrEmpty()) tv
                else {
                    // Fetch show details to fill in missing season info; fall back to the original on failure
                    try {
                        val d = NetworkClient.tmdbApi.getTvShowDetails("Bearer $apiKey", tv.tmdbID, appendToResponse = "")
                        tv.copy(numberOfSeasons = d.numberOfSeasons, seasons = d.seasons)
                    } catch (e: Throwable) { tv }
                }
            }
            // Only trendingTv is replaced; other UI state fields stay unchanged.
            model._uiState.update { it.copy(trendingTv = enrichedTv) }
        } catch (_: Exception) {}
    }
}
