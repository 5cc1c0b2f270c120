/*
 * Advances the clips pager when playback ends, but only if auto-play-next is on. As a player
 * listener, it reads the flag each time the event arrives and launches the animated scroll in the
 * supplied scope.
 */
package com.lanrelin.plus.ui.clips

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AutoPlayNextListener(
    private val autoPlayNextState: State<Boolean>,
    private val scope: CoroutineScope,
    private val pagerState: PagerState
) : androidx.media3.common.Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == androidx.media3.common.Player.STATE_ENDED && autoPlayNextState.value) {
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
        }
    }
}
