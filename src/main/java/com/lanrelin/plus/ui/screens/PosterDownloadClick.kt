/*
 * A click callback that asks the view model to show the poster download modal for the captured
 * movie.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.MainViewModel

private class PosterDownloadClick(
    private val viewModel: MainViewModel,
    private val movie: TmdbMovie
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.openPosterDownloadModal(movie)
    }
}
