/*
 * Decides which links the backup server page loads itself. Each navigation is first offered to
 * handlePotentialAd; hosts in backupExternalDomains open in another app, tapped links to
 * backupCustomTabDomains open in a Custom Tab, and the initial host or hosts containing a verified
 * keyword load in place. Any other main-frame navigation is blocked, while subframe loads to other
 * hosts proceed.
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

class BackupServerWebViewClient(
    private val context: Context,
    private val initialHost: String,
    private val scope: CoroutineScope,
    private val adVignetteUrl: MutableState<String>,
    private val showAdVignette: MutableState<Boolean>,
    private val adTimer: MutableIntState
) : WebViewClient() {
    // SSL certificate errors are handled by the platform default for the backup server page.
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
    }
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url ?: return false
        val host = url.host?.lowercase() ?: ""
        if (handlePotentialAd(scope, adVignetteUrl, showAdVignette, adTimer, url)) {
            return true
        }
        // Matches exactly or by dot suffix, so a.example.com matches example.com but
        // badexample.com does not.
        if (backupExternalDomains.any { host == it || host.endsWith(".$it") }) {
            // If no app can handle the intent, the exception is ignored and the later checks still
            // run.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, url))
                return true
            } catch (e: Exception) {
            }
        }
        if (backupCustomTabDomains.any { host == it || host.endsWith(".$it") } && request.hasGesture()) {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, url)
            return true
        }
        // Keywords are substring matches anywhere in the host.
        return if (host == initialHost || backupVerifiedKeywords.any { host.contains(it) }) {
            false
        } else {
            request.isForMainFrame
        }
    }

}
