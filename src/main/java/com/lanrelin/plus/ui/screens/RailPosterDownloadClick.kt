/*
 * A click callback that shows the poster download modal for the movie held by the captured rail
 * item.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.ui.components.RailItem
import com.lanrelin.plus.viewmodel.MainViewModel

private class RailPosterDownloadClick(
    private val viewModel: MainViewModel,
    private val item: RailItem
) : Function0<Unit> {
    override operator fun invoke() {
        // The cast throws unless the item is a RailItem.Content.
        viewModel.openPosterDownloadModal((item as RailItem.Content).movie)
    }
}
