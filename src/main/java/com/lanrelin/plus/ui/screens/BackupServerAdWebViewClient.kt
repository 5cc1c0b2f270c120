/*
 * Serves as the WebView client for popup windows, passing each requested link to handlePotentialAd
 * with the shared ad state; every navigation is then blocked whatever that call returns, so the
 * popup never loads a page itself.
 */
package com.lanrelin.plus.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class BackupServerAdWebViewClient(
    private val scope: CoroutineScope,
    private val adVignetteUrl: MutableState<String>,
    private val showAdVignette: MutableState<Boolean>,
    private val adTimer: MutableIntState
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request with no URL is left to the WebView, which is the only case not blocked.
        val url = request?.url ?: return false
        if (handlePotentialAd(scope, adVignetteUrl, showAdVignette, adTimer, url)) {
            return true
        }
        return true // Block every navigation from the popup window WebView
    }
}
