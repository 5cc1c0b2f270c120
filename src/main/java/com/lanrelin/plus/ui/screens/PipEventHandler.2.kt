/*
 * Applies picture-in-picture control events to the ExoPlayer as a play/pause toggle and 10-second
 * seeks, and does nothing for a null player or any other event.
 */
package com.lanrelin.plus.ui.screens

import androidx.media3.exoplayer.ExoPlayer

import com.lanrelin.plus.viewmodel.MainViewModel

/**
 * UiEvent handler for PiP playback.
 * Handles TogglePipPlayPause, PipSeekBackward, and PipSeekForward events.
 */
suspend fun handlePipEvent(event: MainViewModel.UiEvent, nativeExoPlayer: ExoPlayer?) {
    when (event) {
        is MainViewModel.UiEvent.TogglePipPlayPause -> {
            nativeExoPlayer?.let { exo ->
                if (exo.isPlaying) {
                    exo.pause()
                } else {
                    exo.play()
                }
            }
        }
        is MainViewModel.UiEvent.PipSeekBackward -> {
            nativeExoPlayer?.let { exo ->
                val newPosition = (exo.currentPosition - 10000L).coerceAtLeast(0L)
                exo.seekTo(newPosition)
            }
        }
        is MainViewModel.UiEvent.PipSeekForward -> {
            nativeExoPlayer?.let { exo ->
                val totalDuration = exo.duration
                var newPosition = exo.currentPosition + 10000L
                // Duration caps the seek only when positive, since an unknown duration is
                // negative. For example, 95,000 ms of 100,000 ms seeks to 100,000.
                if (totalDuration > 0L && newPosition > totalDuration) newPosition = totalDuration
                exo.seekTo(newPosition)
            }
        }
        else -> {}
    }
}
