/*
 * Clears the keep-screen-on window flag when its Compose effect is disposed; with a null activity
 * or window nothing happens.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnEffect(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
