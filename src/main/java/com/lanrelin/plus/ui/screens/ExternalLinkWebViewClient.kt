package com.lanrelin.plus.ui.screens

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ExternalLinkWebViewClient(private val appContext: Context) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        // Links the user tapped open in an external app when one can be started; other navigations load inline.
        return if (request.hasGesture()) {
            try {
                appContext.startActivity(Intent(Intent.ACTION_VIEW, uri))
                true
            } catch (e: Exception) {
                false
            }
        } else {
            false
        }
    }

}
