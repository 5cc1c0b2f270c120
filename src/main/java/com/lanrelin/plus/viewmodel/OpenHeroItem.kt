/*
 * Opens a home hero item for playback, resuming it from its stored watch progress.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.getMovieTvPlayerSources
import kotlinx.coroutines.flow.first

internal suspend fun MainViewModel.openHeroItem(item: HomeHeroItem) {
    when (item) {
        is HomeHeroItem.Tmdb -> {
            val movie = item.movie
            // Takes only the first emitted progress for this TMDB ID, as position, season and
            // episode.
            val (pos, s, e) = repository.watchProgressFlow(movie.tmdbID.toString()).first()
            openPlayer(
                movie,
                getMovieTvPlayerSources().let { it.getOrElse(_uiState.value.defaultServerIndex) { _ -> it.first() } },
                if (movie.isTv) s.toInt() else null,
                if (movie.isTv) e.toInt() else null,
                pos
            )
        }
        is HomeHeroItem.Anime -> {
            val (pos, _, e) = repository.watchProgressFlow("anime_${item.show.animeID}").first()
            playAnime(item.show, e.toInt(), pos)
        }
    }
}
