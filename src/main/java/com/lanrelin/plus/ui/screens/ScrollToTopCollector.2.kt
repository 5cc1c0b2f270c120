/*
 * Collects MainViewModel UI events, animating the list back to its first item on ScrollToTop and
 * ignoring all other events.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

class ScrollToTopCollector(private val scrollState: LazyListState) : FlowCollector<MainViewModel.UiEvent> {
    override suspend fun emit(value: MainViewModel.UiEvent) {
        if (value is MainViewModel.UiEvent.ScrollToTop) {
            // Suspends until the animation finishes, so the next event is only collected after it.
            scrollState.animateScrollToItem(0)
        }
    }
}
