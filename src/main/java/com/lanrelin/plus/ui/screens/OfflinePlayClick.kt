/*
 * A click callback that asks the view model to open the offline player for the captured download
 * item, by its id.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.DownloadItem
import com.lanrelin.plus.viewmodel.MainViewModel

private class OfflinePlayClick(
    private val viewModel: MainViewModel,
    private val dlItem: DownloadItem
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.openOfflinePlayer(dlItem.id)
    }
}
