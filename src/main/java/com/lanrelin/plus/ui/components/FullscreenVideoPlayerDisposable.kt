package com.lanrelin.plus.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Cleanup when leaving fullscreen - removes the listener and releases the ExoPlayer so sound stops and resources are freed
internal class FullscreenVideoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: FullscreenVideoPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first so released-player callbacks never touch the playing state
        // of a composable that is gone.
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
