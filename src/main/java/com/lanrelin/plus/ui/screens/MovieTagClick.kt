package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class MovieTagClick(
    private val onMovieTagClicked: (Long, Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val showCommentsModal: MutableState<Boolean>
) : Function2<Long, Boolean, Unit>{
    
    /**
     * Scrolls to the top and closes the comments modal before handing the tapped id and type on.
     */
    override operator fun invoke(id: Long, isTv: Boolean) {
        scrollToTop(scope, listState)
        showCommentsModal.value = false
        onMovieTagClicked(id, isTv)
    }
}
