/*
 * Turns a channel click into a function object that reports the channel id to the caller, then
 * scrolls the list back to the top and hides the comments section.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.TvChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChannelClickAction(
    private val onChannelClick: (String) -> Unit,
    private val sim: TvChannel,
    private val scope: CoroutineScope,
    private val scrollState: LazyListState,
    private val showCommentsSection: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onChannelClick(sim.id)
        // The scroll suspends, so it runs in the scope, and the comments section is hidden only
        // after the scroll animation ends.
        scope.launch {
            scrollState.animateScrollToItem(0)
            showCommentsSection.value = false
        }
    }
}
