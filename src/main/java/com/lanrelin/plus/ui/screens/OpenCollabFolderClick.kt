/*
 * Click handler for a collaboration folder. It first hides the collaboration sheet by setting
 * showCollabSheet to false, then asks the view model to open the folder by its id.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollabFolder
import com.lanrelin.plus.viewmodel.MainViewModel

private class OpenCollabFolderClick(
    private val viewModel: MainViewModel,
    private val folder: CollabFolder,
    private val showCollabSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCollabSheet.value = false
        viewModel.openCollabFolder(folder.id)
    }
}
