/*
 * Zero-argument click handler that asks the view model to open the poster download modal for the
 * captured movie.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.MainViewModel

private class HomeScreenContentPosterDownload14(
    private val viewModel: MainViewModel,
    private val movie: TmdbMovie
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openPosterDownloadModal(movie)
    }
}
