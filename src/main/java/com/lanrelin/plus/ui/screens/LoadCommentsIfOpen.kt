/*
 * Asks for the current drama's comments only while the comments modal is showing.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ShortDramaEpisodeFeedItem
import com.lanrelin.plus.viewmodel.MainUiState

fun loadCommentsIfOpen(currentDrama: ShortDramaEpisodeFeedItem?, uiState: MainUiState, onLoadComments: ((String, String) -> Unit)?) {
    if (currentDrama != null && uiState.showShortDramaCommentsModal) {
        // Nothing happens when no drama is current, the modal is closed, or no callback is
        // supplied.
        onLoadComments?.invoke(currentDrama.dramaId, currentDrama.source)
    }
}
