/*
 * A WebViewClient for the embedded player that keeps the loading flag in step with page start and
 * finish, cancels loads with certificate errors, and checks every resource request for a
 * downloadable media URL. The shared AtomicBoolean claim lets only the first such URL be published
 * as a captured stream, along with its request headers and the page URL. After each page finishes,
 * a tracking script seeded with the bridge's latest playback position is injected.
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

class PlayerWebViewClient(
    private val isEmbedLoading: MutableState<Boolean>,
    private val streamCaptureClaimed: AtomicBoolean,
    private val currentUrl: String,
    private val capturedStream: MutableState<CapturedMediaStream?>,
    private val playbackBridge: WebViewPlaybackBridge
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isEmbedLoading.value = true
    }

    /**
     * Returning false lets the WebView load every navigation itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false

    // Invalid certificates are rejected (default handling cancels the load)
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val candidateUrl = request?.url?.toString().orEmpty()
        val requestHeaders = request?.requestHeaders.orEmpty()

        // Only the first downloadable media request is captured
        if (LanreLinDownloadManager.isDownloadableMediaUrl(candidateUrl) &&
            streamCaptureClaimed.compareAndSet(false, true)
        ) {
            val stream = CapturedMediaStream(
                url = candidateUrl,
                mimeType = LanreLinDownloadManager.inferMimeType(candidateUrl),
                requestHeaders = requestHeaders,
                pageUrl = currentUrl
            )
            // This method runs off the UI thread, so the state write is posted to the view's
            // thread.
            view?.post { 
                capturedStream.value = stream 
            }
        }

        // Returning the default response lets the request go ahead unchanged.
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        isEmbedLoading.value = false
        view?.evaluateJavascript(
            playbackTrackingScript(playbackBridge.latestPositionMs()),
            null
        )
    }
}
