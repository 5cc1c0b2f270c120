/*
 * Sorts movies newest first by comparing date strings in reverse, taking release date, else first
 * air date.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

import kotlin.comparisons.compareValues

internal class ReleaseDateDescending : Comparator<TmdbMovie> {
    override fun compare(a: TmdbMovie, b: TmdbMovie) =
        compareValues(releaseKey(b), releaseKey(a))

    /**
     * Blank or missing dates become an empty string, which sorts last.
     */
    private fun releaseKey(movie: TmdbMovie): String =
        movie.releaseDate?.takeIf { it.isNotBlank() }
            ?: movie.firstAirDate?.takeIf { it.isNotBlank() }
            ?: ""
}
