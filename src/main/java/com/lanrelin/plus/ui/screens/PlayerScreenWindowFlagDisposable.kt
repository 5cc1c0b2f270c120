/*
 * Clears the keep-screen-on flag on the activity window when the effect is disposed, so the screen
 * can time out normally again.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class PlayerScreenWindowFlagDisposable(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
