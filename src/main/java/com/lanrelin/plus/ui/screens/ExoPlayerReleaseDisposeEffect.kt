/*
 * Compose dispose handler that releases the player. If an activity is present, it also clears the
 * keep-screen-on window flag and resets the requested orientation to unspecified, returning
 * orientation to the system.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerReleaseDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
