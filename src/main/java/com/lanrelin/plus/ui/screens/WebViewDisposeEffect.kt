/*
 * Tears down the playback WebView when its effect is disposed. The bridge is flushed before any
 * teardown. Then loading stops, the page is blanked, the lanrelinPlayback interface is removed and
 * the view is destroyed. Clearing the reference stops later code from using the destroyed view.
 */
package com.lanrelin.plus.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebViewDisposeEffect(
    private val webViewRef: MutableState<WebView?>,
    private val playbackBridge: com.lanrelin.plus.ui.screens.WebViewPlaybackBridge
) : DisposableEffectResult {
    override fun dispose() {
        val webView = webViewRef.value
        playbackBridge.flush()
        webView?.stopLoading()
        webView?.loadUrl("about:blank")
        webView?.removeJavascriptInterface("lanrelinPlayback")
        webView?.destroy()
        webViewRef.value = null
    }
}
