/*
 * Halts the player and clears the rendered, bound and paused flags. It then applies the given
 * genre filter and returns the pager to the first page.
 */
package com.lanrelin.plus.ui.clips

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

suspend fun resetClips(
    player: ExoPlayer,
    viewModel: ClipsViewModel,
    selectedGenre: String?,
    pagerState: PagerState,
    renderedClipId: MutableState<String?>,
    boundClipId: MutableState<String?>,
    userPaused: MutableState<Boolean>
) {
    player.pause()
    player.stop()
    // Reset the playback state before switching to the selected genre.
    renderedClipId.value = null
    boundClipId.value = null
    userPaused.value = false
    viewModel.setGenreFilter(selectedGenre)
    // Jumps without animation so the filtered list starts at page 0.
    pagerState.scrollToPage(0)
}
