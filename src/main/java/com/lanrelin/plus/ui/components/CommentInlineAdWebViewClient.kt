/*
 * Steers navigation in the comment ad WebView: links tapped by the user open in an outside app and
 * never load in the WebView, other loads stay in place, and SSL errors abort the load.
 */
package com.lanrelin.plus.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// WebViewClient for the inline ad in comments - opens links in external browser/app when user taps
internal class CommentInlineAdWebViewClient(private val ctx: Context) : WebViewClient() {
    /**
     * Cancelling stops the page from loading over a failed certificate.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) { handler?.cancel() }
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        // Returns true even when no app can open the URL, so a tapped link never loads inside the
        // WebView.
        if (request.hasGesture()) { try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) } catch (_: Exception) { } ; return true }
        return false
    }
}
