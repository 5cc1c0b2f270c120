/*
 * Cleans up playback when a Compose disposable effect ends. Unless the view model reports the mini
 * player active, the current player is stopped, released and unlinked from the view model; a null
 * view model counts as inactive. Screen-on and portrait orientation are reset in every case.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.lanrelin.plus.viewmodel.MainViewModel

class PlayerTeardownDisposable(private val viewModel: MainViewModel?, private val activity: Activity?, private val activePlayer: MutableState<ExoPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        val isMiniPlayerActive = viewModel?.uiState?.value?.isMiniPlayerActive ?: false
        // The player keeps running while the mini player shows it.
        if (!isMiniPlayerActive) {
            activePlayer.value?.stop()
            activePlayer.value?.release()
            // The view model's reference is only cleared if it still points to this player.
            if (viewModel?.activeExoPlayer == activePlayer.value) {
                viewModel?.activeExoPlayer = null
            }
        }
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
