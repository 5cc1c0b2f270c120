/*
 * Detaches a player listener when a Compose disposable effect ends, reading the player from state
 * at dispose time; a null player is skipped.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(private val listener: Player.Listener, private val activePlayer: MutableState<ExoPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        activePlayer.value?.removeListener(listener)
    }
}
