package com.lanrelin.plus.ui.components

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// Cleanup when leaving fullscreen - resets the screen orientation to unspecified and makes system bars (status bar, nav bar) visible again
internal class FullscreenWindowDisposable(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // With a null activity, nothing is restored.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Content must fit inside the system bars again as well as the bars being shown, or the
        // layout stays edge-to-edge.
        activity?.window?.let { w -> WindowCompat.setDecorFitsSystemWindows(w, true); WindowInsetsControllerCompat(w, w.decorView).show(WindowInsetsCompat.Type.systemBars()) }
    }
}
