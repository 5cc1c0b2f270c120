/*
 * Undoes a player screen's setup when its Compose effect leaves: it releases the player, clears
 * keep-screen-on and forces portrait orientation.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerActivityDisposable(
    private val player: ExoPlayer?,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // A null player or activity skips only its own steps; the others still run.
        player?.release()
        activity?.window?.clearFlags(
            WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON
        )
        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
