/*
 * Sends links the user taps in a WebView to another app through ACTION_VIEW; other navigations
 * load inside the WebView.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Simple external link WebViewClient (no ad handling)
class BackupExternalLinkWebViewClient(
    private val context: Context
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        // Redirects and script navigations have no gesture and return false. A tapped link is
        // consumed even if no activity can open it.
        if (request.hasGesture()) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                // If no browser available, just ignore
            }
            return true
        }
        return false
    }
}
