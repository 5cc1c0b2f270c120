/*
 * Tracks page loading in isPageLoading and captures the first request for a downloadable media
 * URL. WebView calls shouldInterceptRequest off the UI thread. The shared AtomicBoolean lets only
 * one request claim the capture. The resulting CapturedMediaStream, which holds the request
 * headers and rawCurrentUrl, is posted to the UI thread into capturedStream. Every request still
 * loads normally.
 */
package com.lanrelin.plus.ui.screens

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CapturedMediaStream
import com.lanrelin.plus.data.LanreLinDownloadManager
import java.util.concurrent.atomic.AtomicBoolean

class StreamCaptureWebViewClient(
    private val isPageLoading: MutableState<Boolean>,
    private val streamCaptureClaimed: AtomicBoolean,
    private val rawCurrentUrl: String,
    private val capturedStream: MutableState<CapturedMediaStream?>
) : WebViewClient() {
    /**
     * Returning false lets the WebView itself follow every link.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = false
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) { super.onPageStarted(view, url, favicon); isPageLoading.value = true }
    override fun onPageFinished(view: WebView?, url: String?) { super.onPageFinished(view, url); isPageLoading.value = false }
    /**
     * Any SSL error cancels the load; the page never proceeds past it.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) { handler?.cancel() }
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val requestedUrl = request?.url?.toString().orEmpty()
        // compareAndSet succeeds only for the first matching request, while the flag is false. Any
        // later media URL finds it true and is skipped until something resets the flag.
        if (LanreLinDownloadManager.isDownloadableMediaUrl(requestedUrl) && streamCaptureClaimed.compareAndSet(false, true)) {
            val stream = CapturedMediaStream(requestedUrl, LanreLinDownloadManager.inferMimeType(requestedUrl), request?.requestHeaders ?: emptyMap(), rawCurrentUrl)
            // State is written on the view's UI thread, not on the intercept thread.
            view?.post { capturedStream.value = stream }
        }
        // Delegating to the default returns the normal network response, so capture never blocks
        // playback in the page.
        return super.shouldInterceptRequest(view, request)
    }
}
