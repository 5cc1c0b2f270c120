/*
 * Compose effect cleanup that, once disposed while a fullscreen custom view is showing, runs the
 * stored hide callback to leave fullscreen.
 */
package com.lanrelin.plus.ui.screens

import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class BackupCustomViewDisposable(
    private val customView: MutableState<View?>,
    private val hideCustomView: MutableState<(() -> Unit)?>
) : DisposableEffectResult {
    override fun dispose() {
        if (customView.value != null) hideCustomView.value?.invoke()
    }
}
