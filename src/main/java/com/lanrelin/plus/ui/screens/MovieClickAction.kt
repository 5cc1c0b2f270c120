/*
 * Pairs a TmdbMovie with its click callback as a no-argument function that forwards it.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie

class MovieClickAction(
    private val onMovieClicked: (TmdbMovie) -> Unit,
    private val movie: TmdbMovie
) : () -> Unit {
    override fun invoke() {
        onMovieClicked(movie)
    }
}
