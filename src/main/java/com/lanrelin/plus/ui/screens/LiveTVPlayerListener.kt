/*
 * Player listener that copies playing, buffering and error events into Compose state for the live
 * TV screen. Any error shows one fixed message and turns off the buffering indicator.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class LiveTVPlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val playbackError: MutableState<String?>
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Idle and buffering both show the indicator, while ready and ended clear it.
        isBuffering.value = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
        if (playbackState == Player.STATE_READY) {
            isBuffering.value = false
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        playbackError.value = "Couldn't play, Try again later."
        isBuffering.value = false
    }
}
