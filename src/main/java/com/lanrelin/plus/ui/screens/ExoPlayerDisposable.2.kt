/*
 * Compose disposal hook that stops and then releases the player when the effect is disposed.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {

    override fun dispose() {
        // Each call is wrapped separately so a failing stop still lets release run.
        runCatching { exoPlayer.stop() }
        runCatching { exoPlayer.release() }
    }
}
