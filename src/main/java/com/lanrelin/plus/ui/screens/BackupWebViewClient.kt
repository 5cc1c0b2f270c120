/*
 * Routes each link in the backup stream WebView. Ad links go to handlePotentialAd first,
 * backupExternalDomains hosts go to an external app and tapped backupCustomTabDomains hosts open
 * in a Custom Tab. The rest are decided by host checks, and SSL errors always cancel the load.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * WebViewClient for handling backup stream navigation
 */
class BackupWebViewClient(
    private val context: Context,
    private val initialHost: String,
    private val scope: CoroutineScope,
    private val adVignetteUrl: MutableState<String>,
    private val showAdVignette: MutableState<Boolean>,
    private val adTimer: MutableIntState
) : WebViewClient() {

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        val host = uri.host?.lowercase() ?: ""

        if (handlePotentialAd(scope, adVignetteUrl, showAdVignette, adTimer, uri)) return true

        // Matches a domain or any subdomain, so example.com matches m.example.com but not
        // badexample.com. If no activity can take the intent, the later checks still run.
        val shouldOpenExternal = backupExternalDomains.any { host == it || host.endsWith(".$it") }
        if (shouldOpenExternal) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                return true
            } catch (e: Exception) {}
        }

        val shouldUseCustomTab = backupCustomTabDomains.any { host == it || host.endsWith(".$it") }
        if (shouldUseCustomTab && request.hasGesture()) {
            val customTabsIntent = CustomTabsIntent.Builder().setShowTitle(true).build()
            customTabsIntent.launchUrl(context, uri)
            return true
        }

        val isVerified = backupVerifiedKeywords.any { host.contains(it) }
        // Unknown hosts with no verified keyword are blocked only for main-frame loads, while
        // subframe loads return false and proceed.
        if (host != initialHost && !isVerified) {
            return request.isForMainFrame
        }
        return false
    }
}
