/*
 * Applies picture-in-picture control events to the ExoPlayer held in the shared state; each event
 * does nothing while no player is set, and other event types are ignored.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.lanrelin.plus.viewmodel.MainViewModel

suspend fun handlePipUiEvent(event: MainViewModel.UiEvent, activePlayerState: MutableState<ExoPlayer?>) {
    when (event) {
        is MainViewModel.UiEvent.TogglePipPlayPause -> {
            activePlayerState.value?.let { player ->
                if (player.isPlaying) player.pause() else player.play()
            }
        }
        is MainViewModel.UiEvent.PipSeekBackward -> {
            activePlayerState.value?.let { player ->
                val newPos = (player.currentPosition - 10000).coerceAtLeast(0)
                player.seekTo(newPos)
            }
        }
        is MainViewModel.UiEvent.PipSeekForward -> {
            activePlayerState.value?.let { player ->
                val duration = player.duration
                val newPos = player.currentPosition + 10000
                // Clamps to the end only when the duration is known (positive); from 55000 of
                // 60000 it seeks to 60000.
                player.seekTo(if (duration > 0 && newPos > duration) duration else newPos)
            }
        }
        else -> {}
    }
}
