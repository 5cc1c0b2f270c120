/*
 * Runs the same reset sequence as resetClips, but always passes null as the genre filter. The
 * pager then jumps without animation to page 0.
 */
package com.lanrelin.plus.ui.clips

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

suspend fun resetClipsAllGenres(
    player: ExoPlayer,
    viewModel: ClipsViewModel,
    pagerState: PagerState,
    renderedClipId: MutableState<String?>,
    boundClipId: MutableState<String?>,
    userPaused: MutableState<Boolean>
) {
    player.pause()
    player.stop()
    renderedClipId.value = null
    boundClipId.value = null
    userPaused.value = false
    viewModel.setGenreFilter(null)
    pagerState.scrollToPage(0)
}
