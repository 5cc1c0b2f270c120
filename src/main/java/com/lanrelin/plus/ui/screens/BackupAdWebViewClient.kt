/*
 * Intercepts link navigation in a WebView and passes each URL to handlePotentialAd along with the
 * shared ad vignette state, scope and timer, then keeps the WebView from loading it itself.
 */
package com.lanrelin.plus.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Ad WebView Client
class BackupAdWebViewClient(
    private val scope: CoroutineScope,
    private val adVignetteUrl: MutableState<String>,
    private val showAdVignette: MutableState<Boolean>,
    private val adTimer: MutableIntState
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or URL returns false, so the WebView loads it normally.
        val uri = request?.url ?: return false
        if (handlePotentialAd(scope, adVignetteUrl, showAdVignette, adTimer, uri)) return true
        return true
    }
}
