/*
 * Removes the given listener from the player when its Compose effect is disposed; with a null
 * player nothing happens.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class PlayerListenerDisposable(
    private val player: ExoPlayer?,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player?.removeListener(listener)
    }
}
