/*
 * Copies ExoPlayer callbacks into Compose state: an error, a change in playing status and reaching
 * the end each set their own flag. Reaching the end also reports the active download id through
 * the callback, but only when no next item was given at construction.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.lanrelin.plus.data.DownloadItem

class OfflinePlayerListener(
    private val hasErrorState: MutableState<Boolean>,
    private val isPlayingState: MutableState<Boolean>,
    private val nextDownloadItem: DownloadItem?,
    private val onPlaybackEnded: (String, Int?, Int?) -> Unit,
    private val hasEndedState: MutableState<Boolean>,
    private val activeDownloadIdState: MutableState<String>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // This listener only sets the flag; it never clears it.
        hasErrorState.value = true
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            hasEndedState.value = true
            // Report the end only when there is no next download queued
            if (nextDownloadItem == null) {
                // The id is read at the moment playback ends, and both numeric arguments are
                // always null here.
                onPlaybackEnded(activeDownloadIdState.value, null, null)
            }
        }
    }
}
