/*
 * The list of TmdbVideo entries that a TMDB videos response carries.
 */
package com.lanrelin.plus.data

data class TmdbVideoResponse(
    val results: List<TmdbVideo> = emptyList()
)
