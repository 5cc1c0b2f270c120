package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableIntState
import com.lanrelin.plus.data.TmdbEpisode
import com.lanrelin.plus.data.TmdbMovie

internal fun playAction(
        onPlay: (Long, Int, Int, Long) -> Unit,
        movie: TmdbMovie,
        episode: TmdbEpisode,
        selectedSeason: MutableIntState,
        resumePositionMs: Long = 0L
): () -> Unit {
    return {
        // Season is read when the lambda runs, so later season changes apply; the last argument is
        // where the user stopped (0L starts from the beginning).
        onPlay(movie.tmdbID, selectedSeason.intValue, episode.episodeNumber, resumePositionMs)
    }
}
