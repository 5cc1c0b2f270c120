package com.lanrelin.plus.data

// An entry of TMDB person/popular and search/person results.
data class TmdbPerson(
    val id: Int,
    val name: String
)
