package com.lanrelin.plus.data

// TMDB tv/{id}/season/{n}.
data class TmdbSeasonResponse(
    val episodes: List<TmdbEpisode> = emptyList()
)
