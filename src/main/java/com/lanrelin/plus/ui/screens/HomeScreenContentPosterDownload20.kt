/*
 * Zero-argument click handler that asks the view model to open the poster download modal for the
 * captured show.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.MainViewModel

private class HomeScreenContentPosterDownload20(
    private val viewModel: MainViewModel,
    private val show: TmdbMovie
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openPosterDownloadModal(show)
    }
}
