/*
 * Turns a scroll-to-top UI event into an animated scroll of the held list back to its first item.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.lanrelin.plus.viewmodel.MainViewModel

internal class HomeScreenScrollToTopHandler(private val listState: LazyListState) {
    suspend fun onEvent(event: MainViewModel.UiEvent) {
        // Every other event type is ignored.
        if (event is MainViewModel.UiEvent.ScrollToTop) {
            listState.animateScrollToItem(0)
        }
    }
}
