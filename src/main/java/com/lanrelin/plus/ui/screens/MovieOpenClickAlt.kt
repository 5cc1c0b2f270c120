/*
 * A click callback that passes the captured movie to the supplied open-movie handler when invoked.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie

private class MovieOpenClickAlt(
    private val handleOpenMovie: (TmdbMovie) -> Unit,
    private val movie: TmdbMovie
) : Function0<Unit> {
    override operator fun invoke() {
        handleOpenMovie(movie)
    }
}
