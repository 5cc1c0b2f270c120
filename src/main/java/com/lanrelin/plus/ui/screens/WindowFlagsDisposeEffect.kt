/*
 * Dispose handler that clears the keep-screen-on flag on the activity's window, so the screen can
 * time out again.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagsDisposeEffect(
    private val activity: Activity
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
