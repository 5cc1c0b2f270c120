/*
 * A callable object that makes the captured item the active download and then hides the playlist
 * modal, so it can be passed wherever a no-argument lambda is expected.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.DownloadItem

class SelectDownloadAndClosePlaylist(
    private val item: DownloadItem,
    private val activeDownloadIdState: MutableState<String>,
    private val showPlaylistModalState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        activeDownloadIdState.value = item.id
        showPlaylistModalState.value = false
    }
}
