/*
 * Tears down the player WebView when its effect is disposed. The playback bridge is flushed first,
 * while the WebView still exists. The page is then stopped, blanked, stripped of the
 * lanrelinPlayback interface and destroyed, and the shared reference is cleared.
 */
package com.lanrelin.plus.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class PlayerScreenWebViewDisposable(private val webViewRef: MutableState<WebView?>, private val playbackBridge: WebViewPlaybackBridge) : DisposableEffectResult {
    override fun dispose() {
        val wv = webViewRef.value
        playbackBridge.flush()
        wv?.stopLoading()
        wv?.loadUrl("about:blank")
        wv?.removeJavascriptInterface("lanrelinPlayback")
        wv?.destroy()
        webViewRef.value = null
    }
}
