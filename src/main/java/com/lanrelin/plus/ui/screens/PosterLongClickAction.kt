/*
 * Captures a movie with the long-press callback, so invoking it forwards that movie.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie

class PosterLongClickAction(
    private val onPosterLongClick: (TmdbMovie) -> Unit,
    private val movie: TmdbMovie
) : () -> Unit {
    override fun invoke() {
        onPosterLongClick(movie)
    }
}
