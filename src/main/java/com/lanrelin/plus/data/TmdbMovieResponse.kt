package com.lanrelin.plus.data

// One page of a TMDB list (trending, discover, search, recommendations).
data class TmdbMovieResponse(
    val results: List<TmdbMovie> = emptyList()
)
