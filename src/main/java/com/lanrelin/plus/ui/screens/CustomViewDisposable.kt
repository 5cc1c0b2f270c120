package com.lanrelin.plus.ui.screens

import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class CustomViewDisposable(
    private val customView: MutableState<View?>,
    private val hideCustomView: MutableState<(() -> Unit)?>
) : DisposableEffectResult {
    override fun dispose() {
        // If a fullscreen custom view is still shown when disposed, hide it so the
        // fullscreen window flags and views are cleared.
        if (customView.value != null) {
            hideCustomView.value?.invoke()
        }
    }

}
