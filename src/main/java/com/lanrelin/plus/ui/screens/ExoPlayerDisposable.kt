/*
 * Stops and then releases the given player when its Compose effect is disposed; with a null player
 * nothing happens.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(private val exoPlayer: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() { exoPlayer?.stop(); exoPlayer?.release() }
}
