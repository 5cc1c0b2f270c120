/*
 * Dispose handler that detaches a LiveTVPlayerListener from its player, so the listener stops
 * writing to its Compose state afterwards.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val listener: LiveTVPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
