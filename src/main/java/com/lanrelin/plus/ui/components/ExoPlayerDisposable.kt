/*
 * Releases the ExoPlayer held in a shared Compose state and empties that state when the disposable
 * effect ends.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private class ExoPlayerDisposable(
    private val exoPlayerState: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayerState.value?.release()
        // Clearing the state after release stops readers from reaching a released player.
        exoPlayerState.value = null
    }
}
