package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableIntState
import com.lanrelin.plus.data.TmdbEpisode
import com.lanrelin.plus.data.TmdbMovie

internal fun playAction(
        onPlay: (Long, Int, Int, Long) -> Unit,
        movie: TmdbMovie,
        episode: TmdbEpisode,
        selectedSeason: MutableIntState
): () -> Unit {
    return {
        // Season is read when the lambda runs, so later season changes apply; last argument is
        // always 0L.
        onPlay(movie.tmdbID, selectedSeason.intValue, episode.episodeNumber, 0L)
    }
}
