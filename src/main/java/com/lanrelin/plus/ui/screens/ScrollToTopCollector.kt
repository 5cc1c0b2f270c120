/*
 * Collects view-model UI events and animates the list back to its first item for ScrollToTop; all
 * other events are ignored.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollToTopCollector(private val listState: LazyListState) : FlowCollector<MainViewModel.UiEvent> {
 override suspend fun emit(value: MainViewModel.UiEvent) {
 if (value is MainViewModel.UiEvent.ScrollToTop) listState.animateScrollToItem(0)
 }
}
