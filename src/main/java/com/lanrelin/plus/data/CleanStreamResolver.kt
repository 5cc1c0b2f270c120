/*
 * Finds a playable media URL by loading up to six embed page URLs at once in hidden WebViews and
 * taking the first request that LanreLinDownloadManager.isDownloadableMediaUrl accepts.
 * resolveStreamForPlayer picks the sources and builds the URLs. resolveParallelTargets creates the
 * views on the main looper and races them against a timeout. processCapturedUrl turns the winning
 * request into a CapturedMediaStream carrying headers and cookies. One AtomicBoolean per
 * resolution lets only the first capture callback, or the timeout, complete the result, and
 * activeSessionWebViews maps each session key to its views so they can be stopped and destroyed.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object CleanStreamResolver {
    private const val TAG = "CleanStreamResolver"

    // Active resolving WebViews per session key, kept for cancellation
    private val activeSessionWebViews = ConcurrentHashMap<String, List<WebView>>()

    /**
     * Clean up all helper hidden WebViews for a specific session key.
     */
    fun cancelResolutionFor(sessionKey: String) {
        // Removing the entry before posting means a later cleanupAll or cancel for the same key
        // finds nothing, so each list is destroyed at most once; the views themselves are only
        // touched on the main looper.
        val webViews = activeSessionWebViews.remove(sessionKey) ?: return
        Handler(Looper.getMainLooper()).post {
            for (view in webViews) {
                try {
                    view.stopLoading()
                    view.destroy()
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Resolves a stream for the player by loading the candidate embed pages in parallel
     * hidden WebViews and returning the first captured media stream, or null if none is
     * captured before the timeout.
     */
    suspend fun resolveStreamForPlayer(
        context: Context,
        tmdbId: String,
        season: Int? = null,
        episode: Int? = null,
        isTv: Boolean = false,
        isAnime: Boolean = false,
        sessionKey: String? = null
    ): CapturedMediaStream? = withContext(Dispatchers.Main) {
        // An id starting with "tt" selects the IMDb sources even when isAnime is true; the two
        // excluded ids are dropped from every list.
        val sources = when {
            tmdbId.startsWith("tt") -> imdbPlayerSources
            isAnime -> getAnimePlayerSources()
            else -> getMovieTvPlayerSources()
        }.filter { it.id != "server0_clean" && it.id != "backup_servers" }

        // TV URLs are used only when season and episode are both given; with isTv true but a
        // missing episode, the movie URL and key are used. Example key: "tv_123_s1_e2".
        val isTvPlayback = isTv && season != null && episode != null
        val key = sessionKey ?: if (isTvPlayback) {
            "tv_${tmdbId}_s${season}_e${episode}"
        } else {
            "movie_${tmdbId}"
        }

        // Flatten and compile all candidate target urls from the sources
        val candidateTargets = sources.flatMap { source ->
            if (isTvPlayback) {
                (source.tvUrlCandidates.ifEmpty { listOf(source.tvUrl) })
                    .map { it(tmdbId, season!!, episode!!) }
            } else {
                (source.movieUrlCandidates.ifEmpty { listOf(source.movieUrl) })
                    .map { it(tmdbId) }
            }
        }.filter { it.isNotBlank() }
         .distinct()
         .take(6) // Cap to 6 parallel agents

        // Blank and duplicate URLs are removed before the cap of six, so an empty list here
        // returns null without creating any WebView.
        if (candidateTargets.isEmpty()) {
            Log.w(TAG, "No valid candidate targets found for session $key")
            return@withContext null
        }

        Log.d(TAG, "Launching parallel stream sniffing across ${candidateTargets.size} embed targets for $key")

        // Each resolution waits at most 12000 ms for a capture.
        resolveParallelTargets(context, candidateTargets, 12000L, key)
    }

    private suspend fun resolveParallelTargets(
        context: Context,
        targetUrls: List<String>,
        timeoutMs: Long,
        sessionKey: String
    ): CapturedMediaStream? {
        // Completed exactly once, with the captured stream or with null on timeout; winnerClaimed
        // decides which path gets to do it.
        val winnerDeferred = CompletableDeferred<CapturedMediaStream?>()
        val winnerClaimed = AtomicBoolean(false)
        val sessionList = java.util.concurrent.ConcurrentHashMap.newKeySet<WebView>()

        // The setup runs later on the main looper while the caller suspends at await below.
        Handler(Looper.getMainLooper()).post {
            val handler = Handler(Looper.getMainLooper())
            val timeoutRunnable = Runnable {
                // compareAndSet stops a timeout that fires just as a capture is claimed from also
                // completing the result.
                if (winnerClaimed.compareAndSet(false, true)) {
                    Log.w(TAG, "Parallel sniffing timed out after ${timeoutMs}ms for session $sessionKey")
                    cleanupAll(sessionKey)
                    winnerDeferred.complete(null)
                }
            }
            // The timer starts before any page loads, so slow page creation counts against the
            // timeout.
            handler.postDelayed(timeoutRunnable, timeoutMs)

            for (targetUrl in targetUrls) {
                try {
                    val view = WebView(context.applicationContext).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.databaseEnabled = true
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        settings.mediaPlaybackRequiresUserGesture = false
                        
                        // Mobile Chrome user agent
                        settings.userAgentString =
                            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36"
                    }
                    // Every created view is tracked, even if setting it up fails afterwards, so it
                    // is still destroyed on cleanup.
                    sessionList.add(view)

                    view.webViewClient = object : WebViewClient() {
                        override fun onReceivedSslError(
                            view: WebView?,
                            handler: SslErrorHandler?,
                            error: SslError?
                        ) {
                            // Pages with certificate errors are refused rather than loaded.
                            handler?.cancel()
                        }

                        override fun shouldInterceptRequest(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): WebResourceResponse? {
                            // shouldInterceptRequest runs off the main thread, so the claim uses
                            // the atomic flag and the cleanup and completion are posted to the
                            // main handler.
                            val mediaUrl = request?.url?.toString() ?: ""
                            if (LanreLinDownloadManager.isDownloadableMediaUrl(mediaUrl)) {
                                if (winnerClaimed.compareAndSet(false, true)) {
                                    handler.removeCallbacks(timeoutRunnable)
                                    // The intercepted request's headers are kept so the player can
                                    // repeat the request as the page made it.
                                    val stream = processCapturedUrl(targetUrl, mediaUrl, request?.requestHeaders)
                                    handler.post {
                                        // Posted work runs after this setup block ends, so
                                        // activeSessionWebViews already holds the list when
                                        // cleanupAll reads it.
                                        cleanupAll(sessionKey)
                                        winnerDeferred.complete(stream)
                                    }
                                }
                            }
                            // Returning the default response lets the request continue normally;
                            // nothing is blocked or replaced.
                            return super.shouldInterceptRequest(view, request)
                        }

                        // Second detection path, called on the main thread; no request headers are
                        // available here, so processCapturedUrl fills in defaults.
                        override fun onLoadResource(view: WebView?, urlStr: String?) {
                            super.onLoadResource(view, urlStr)
                            val mediaUrl = urlStr ?: ""
                            if (LanreLinDownloadManager.isDownloadableMediaUrl(mediaUrl)) {
                                if (winnerClaimed.compareAndSet(false, true)) {
                                    handler.removeCallbacks(timeoutRunnable)
                                    val stream = processCapturedUrl(targetUrl, mediaUrl, null)
                                    handler.post {
                                        cleanupAll(sessionKey)
                                        winnerDeferred.complete(stream)
                                    }
                                }
                            }
                        }
                    }

                    view.loadUrl(targetUrl)
                } catch (e: Exception) {
                    Log.e(TAG, "Error initializing parallel webview for $targetUrl", e)
                }
            }
            // A copy is stored, and it replaces any earlier list held under the same key.
            activeSessionWebViews[sessionKey] = sessionList.toMutableList()
        }

        // Any exception from await yields null, the same result as a timeout.
        return try {
            winnerDeferred.await()
        } catch (_: Exception) {
            null
        }
    }

    private fun cleanupAll(sessionKey: String) {
        // A missing key yields an empty list, so a second call for the same session does nothing.
        val list = activeSessionWebViews.remove(sessionKey) ?: emptyList()
        for (v in list) {
            try {
                v.stopLoading()
                v.destroy()
            } catch (_: Exception) {}
        }
    }

    private fun processCapturedUrl(
        embedUrl: String,
        mediaUrl: String,
        rawHeaders: Map<String, String>?
    ): CapturedMediaStream {
        val cookieStr = try {
            // Cookies for the media URL come first; the embed page's cookies are used only when
            // the media URL has none.
            CookieManager.getInstance().getCookie(mediaUrl) ?: CookieManager.getInstance().getCookie(embedUrl)
        } catch (_: Exception) { null }

        // Headers the page already sent are kept; defaults are added only where missing. For
        // example, a request without a Referer gets the embed URL as its Referer.
        val finalHeaders = rawHeaders?.toMutableMap() ?: mutableMapOf()
        if (!finalHeaders.containsKey("User-Agent")) {
            finalHeaders["User-Agent"] =
                "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36"
        }
        if (!finalHeaders.containsKey("Referer")) {
            finalHeaders["Referer"] = embedUrl
        }
        if (!cookieStr.isNullOrBlank() && !finalHeaders.containsKey("Cookie")) {
            finalHeaders["Cookie"] = cookieStr
        }

        // The MIME type is inferred from the media URL alone, not from any response.
        return CapturedMediaStream(
            url = mediaUrl,
            mimeType = LanreLinDownloadManager.inferMimeType(mediaUrl),
            requestHeaders = finalHeaders.toMap(),
            pageUrl = embedUrl
        )
    }
}
