/*
 * Observes navigation and resource loading in the player WebView without altering it. It flips the
 * shared embed-loading flag on page start and finish, cancels loads that report SSL errors, and
 * records the first downloadable media request as a captured stream. After each page finishes, it
 * injects a playback tracking script seeded with the bridge's latest position.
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

/**
 * Handles WebViewClient for the IMDB player WebView.
 * Manages embed loading state, SSL errors, media stream interception, and JS tracking.
 */
internal class ImdbPlayerWebViewClient(
    private val isEmbedLoadingState: MutableState<Boolean>,
    private val streamCaptureClaimed: AtomicBoolean,
    private val currentUrl: String,
    private val capturedStreamState: MutableState<CapturedMediaStream?>,
    private val playbackBridge: WebViewPlaybackBridge
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isEmbedLoadingState.value = true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning false keeps every navigation inside this WebView.
        return false
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancelling stops the load that raised the SSL error.
        handler?.cancel()
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // A null request turns into an empty URL.
        val url = request?.url?.toString().orEmpty()
        // The atomic compare-and-set lets only the first matching request claim the capture while
        // the shared flag stays true; later matches fall through untouched.
        if (LanreLinDownloadManager.isDownloadableMediaUrl(url) &&
            streamCaptureClaimed.compareAndSet(false, true)
        ) {
            val captured = CapturedMediaStream(
                url,
                LanreLinDownloadManager.inferMimeType(url),
                request?.requestHeaders.orEmpty(),
                currentUrl
            )
            // This callback runs off the main thread, so the Compose state write is posted to the
            // view's thread.
            view?.post { capturedStreamState.value = captured }
        }
        // Deferring to the default implementation lets the request load normally; the capture only
        // records it.
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        isEmbedLoadingState.value = false
        // The script is built from the bridge's latest position each time a page finishes; its
        // result is ignored.
        view?.evaluateJavascript(
            playbackTrackingScript(playbackBridge.latestPositionMs()),
            null
        )
    }
}
