package com.lanrelin.plus.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

// Listener for the ExoPlayer - updates UI when play/pause state changes
internal class FullscreenVideoPlayerListener(
    private val isPlayingState: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        // isPlaying also turns false on buffering or ending, not only on pause.
        isPlayingState.value = playing
    }
}
