/*
 * Reacts to ExoPlayer errors using two Compose state flags shared with its caller. While
 * pendingSubtitleAttach is set, the failure is blamed on the new subtitle and the current item is
 * reloaded without subtitles; otherwise hasError is raised for the caller to act on.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class LocalVideoPlayerListener(
    private val player: ExoPlayer?,
    private val context: Context,
    private val pendingSubtitleAttach: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        if (pendingSubtitleAttach.value) {
            // The error came from the subtitle just attached: reload the item without subtitles at the same position
            pendingSubtitleAttach.value = false
            player?.let { localPlayer ->
                val savedPosition = localPlayer.currentPosition
                val currentItem =
                    localPlayer.currentMediaItem ?: return@let
                val clearedItem = currentItem.buildUpon()
                    .setSubtitleConfigurations(emptyList())
                    .build()
                localPlayer.setMediaItem(clearedItem)
                // setMediaItem restarts the item from the beginning, so the position saved before
                // it is restored here.
                localPlayer.seekTo(savedPosition)
                localPlayer.prepare()
                localPlayer.playWhenReady = true
            }
            Toast.makeText(
                context,
                "That subtitle file couldn't be loaded. Playback resumed without it.",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            hasError.value = true
        }
    }
}
