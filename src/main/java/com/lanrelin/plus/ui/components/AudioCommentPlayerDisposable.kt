package com.lanrelin.plus.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Cleanup for audio player - removes the listener and releases the player when the effect is disposed
internal class AudioCommentPlayerDisposable(private val exoPlayer: ExoPlayer, private val listener: AudioCommentPlayerListener) : DisposableEffectResult {
    override fun dispose() {
        // Detach the listener before release so no late callback writes to Compose state after
        // disposal.
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
