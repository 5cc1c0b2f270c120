package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Brings the list back to its first item. */
internal fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
    scope.launch { listState.scrollToItem(0) }
}
