/*
 * Mirrors an ExoPlayer's playback into Compose state: play/pause into a Boolean and, once ready,
 * the duration into a Long. It also rewinds the player when playback ends.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Player listener for audio comment - updates isPlaying when play/pause state changes
internal class AudioCommentPlayerListener(private val isPlayingState: MutableState<Boolean>, private val exoPlayer: ExoPlayer, private val durationMsState: MutableLongState) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            // Duration can be negative while still unknown, so it is clamped to 0.
            durationMsState.longValue = exoPlayer.duration.coerceAtLeast(0L)
        }
        // Seeking to 0 at the end makes the next play start from the beginning.
        if (state == Player.STATE_ENDED) { exoPlayer.seekTo(0); isPlayingState.value = false }
    }
}
