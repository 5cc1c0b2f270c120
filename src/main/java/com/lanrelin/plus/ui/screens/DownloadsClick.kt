/*
 * A click callback that tells the view model to open the downloads screen.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.viewmodel.MainViewModel

private class DownloadsClick(private val viewModel: MainViewModel) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.openDownloads()
    }
}
