/*
 * Maps picture-in-picture UI events onto the native ExoPlayer: the toggle flips between play and
 * pause, and the two seek events move the position by ten seconds. A null player turns every event
 * into a no-op, as does any other event type.
 */
package com.lanrelin.plus.ui.screens

import androidx.media3.exoplayer.ExoPlayer

import com.lanrelin.plus.viewmodel.MainViewModel.UiEvent

import kotlin.ranges.coerceAtLeast

/**
 * Handles PiP play/pause and seek events for the native player.
 */
internal fun handlePipEvent(event: UiEvent, nativeExoPlayer: ExoPlayer?) {
    when (event) {
        is UiEvent.TogglePipPlayPause -> {
            nativeExoPlayer?.let { exo ->
                if (exo.isPlaying) {
                    exo.pause()
                } else {
                    exo.play()
                }
            }
        }

        is UiEvent.PipSeekBackward -> {
            nativeExoPlayer?.let { exo ->
                val newPos = (exo.currentPosition - 10_000L).coerceAtLeast(0L)
                // Backward seeks stop at zero; at 4 s, 4 − 10 becomes 0.
                exo.seekTo(newPos)
            }
        }

        is UiEvent.PipSeekForward -> {
            nativeExoPlayer?.let { exo ->
                val duration = exo.duration
                val newPos = exo.currentPosition + 10_000L
                // Clamps only when the duration is positive; at 55 s of a 60 s clip the seek goes
                // to 60 s.
                exo.seekTo(if (duration > 0L && newPos > duration) duration else newPos)
            }
        }

        else -> { /* No-op for other event types */
        }
    }
}
