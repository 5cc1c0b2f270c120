/*
 * Queues media entries with LanreLinDownloadManager, then finds a downloadable media URL for each
 * entry on a single IO-dispatched worker coroutine. Each public entry point registers the entry
 * with the manager and pushes a ResolutionTask onto an unbounded channel. The worker drains that
 * channel in order, so tasks are resolved one after another. Each task first asks
 * CleanStreamResolver, then loads candidate embed URLs in a hidden main-thread WebView and takes
 * the first request whose URL the manager treats as downloadable. The outcome goes back through
 * markResolved, with the headers needed to fetch the stream, or through markResolutionFailed.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Background Stream Resolver for downloads.
 * Resolves queued streams one at a time, first through CleanStreamResolver and then by
 * sniffing each source's embed pages in a hidden WebView.
 */
object BackgroundStreamResolver {
    private const val TAG = "BackgroundResolver"
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope, so the worker is not
     * torn down by an unrelated failure.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * With UNLIMITED capacity, trySend never has to suspend, so callers on any thread can enqueue
     * without blocking; tasks are received in the order they were sent.
     */
    internal val resolutionChannel = Channel<ResolutionTask>(Channel.UNLIMITED)
    private var workerJob: Job? = null

    /**
     * The worker starts the first time the object is touched, so the first call to any entry point
     * also starts draining the channel.
     */
    init {
        startQueueWorker()
    }

    private fun startQueueWorker() {
        // Any previous worker is cancelled before a new one is launched, so at most one coroutine
        // launched here consumes the channel.
        workerJob?.cancel()
        workerJob = scope.launch {
            // The loop suspends while the channel is empty and only ends if the channel is closed;
            // each task finishes, including its WebView waits, before the next is received.
            for (task in resolutionChannel) {
                processResolutionTask(task)
            }
        }
    }

    /** Queues a movie download and its background resolution */
    fun resolveAndDownloadMovie(
        context: Context,
        downloadId: String,
        tmdbId: String,
        title: String,
        imageUrl: String?,
        pageUrl: String
    ) {
        // The manager entry is created before the task is sent, so the worker's markResolved or
        // markResolutionFailed call refers to a download id that was already queued.
        val manager = LanreLinDownloadManager.get(context)
        manager.queue(
            downloadId = downloadId,
            title = title,
            subtitle = "Movie",
            imageUrl = imageUrl,
            mediaType = DownloadMediaType.MOVIE,
            pageUrl = pageUrl
        )
        Toast.makeText(context.applicationContext, "${LanguageManager.tr("Downloading")}: $title", Toast.LENGTH_SHORT).show()
        // Movies carry no season or episode, so the worker builds every candidate URL from tmdbId
        // alone.
        resolutionChannel.trySend(
            ResolutionTask(
                context = context,
                downloadId = downloadId,
                title = title,
                sources = getMovieTvPlayerSources(),
                isTv = false,
                tmdbId = tmdbId
            )
        )
    }

    /** Queues a TV/Anime episode download and its background resolution */
    fun resolveAndDownloadEpisode(
        context: Context,
        downloadId: String,
        tmdbId: String,
        season: Int,
        episode: Int,
        title: String,
        subtitle: String,
        imageUrl: String?,
        pageUrl: String,
        isAnime: Boolean = false
    ) {
        val manager = LanreLinDownloadManager.get(context)
        manager.queue(
            downloadId = downloadId,
            title = title,
            subtitle = subtitle,
            imageUrl = imageUrl,
            mediaType = if (isAnime) DownloadMediaType.ANIME_EPISODE else DownloadMediaType.TV_EPISODE,
            pageUrl = pageUrl
        )
        Toast.makeText(context.applicationContext, "${LanguageManager.tr("Downloading")}: $title ($subtitle)", Toast.LENGTH_SHORT).show()
        // isTv is always true here; anime uses its own source list, but its URLs are still built
        // from tmdbId, season and episode.
        resolutionChannel.trySend(
            ResolutionTask(
                context = context,
                downloadId = downloadId,
                title = title,
                sources = if (isAnime) getAnimePlayerSources() else getMovieTvPlayerSources(),
                isTv = true,
                tmdbId = tmdbId,
                season = season,
                episode = episode
            )
        )
    }

    /** Queues stream resolution for the player without showing a toast */
    fun resolveStreamSilentlyForPlayer(
        context: Context,
        downloadId: String,
        tmdbId: String,
        season: Int? = null,
        episode: Int? = null,
        title: String,
        imageUrl: String?,
        pageUrl: String,
        isTv: Boolean = false,
        isAnime: Boolean = false
    ) {
        val manager = LanreLinDownloadManager.get(context)
        // Episode handling needs isTv together with both season and episode; for example,
        // isTv=true with episode=null is resolved as a movie with subtitle "Movie". isAnime still
        // selects ANIME_EPISODE as the media type either way.
        val isTvPlayback = isTv && season != null && episode != null
        manager.queue(
            downloadId = downloadId,
            title = title,
            subtitle = if (isTvPlayback) "S$season E$episode" else "Movie",
            imageUrl = imageUrl,
            mediaType = if (isAnime) DownloadMediaType.ANIME_EPISODE else if (isTvPlayback) DownloadMediaType.TV_EPISODE else DownloadMediaType.MOVIE,
            pageUrl = pageUrl
        )
        // Unlike the two download entry points, this one shows no toast; the task uses the
        // combined check as its isTv flag.
        resolutionChannel.trySend(
            ResolutionTask(
                context = context,
                downloadId = downloadId,
                title = title,
                sources = if (isAnime) getAnimePlayerSources() else getMovieTvPlayerSources(),
                isTv = isTvPlayback,
                tmdbId = tmdbId,
                season = season,
                episode = episode
            )
        )
    }

    /**
     * Tries each stage in turn and stops at the first URL that passes isDownloadableMediaUrl;
     * markResolutionFailed is reached only after every stage and candidate has produced nothing
     * usable.
     */
    internal suspend fun processResolutionTask(task: ResolutionTask) {
        val manager = LanreLinDownloadManager.get(task.context)
        // This is the same check as the entry point, and it is what makes the season and episode
        // non-null assertions below hold.
        val isTvPlayback = task.isTv && task.season != null && task.episode != null

        // Step 1: Attempt direct stream resolution via CleanStreamResolver
        try {
            Log.d(TAG, "Launching parallel stream resolution for download ${task.downloadId}")
            val cleanResult = CleanStreamResolver.resolveStreamForPlayer(
                context = task.context,
                tmdbId = task.tmdbId,
                season = task.season,
                episode = task.episode,
                isTv = task.isTv,
                sessionKey = task.downloadId
            )
            // A result counts only if its URL also passes the manager's media check; otherwise the
            // WebView stage runs, the same as for a null result.
            if (cleanResult != null && LanreLinDownloadManager.isDownloadableMediaUrl(cleanResult.url)) {
                Log.d(TAG, "Successfully resolved download stream via parallel sniffing: ${cleanResult.url}")
                manager.markResolved(task.downloadId, cleanResult.url, cleanResult.mimeType, cleanResult.requestHeaders)
                return
            }
        } catch (e: Exception) {
            // Exceptions from the first stage are logged and swallowed so the WebView fallback
            // still runs.
            Log.w(TAG, "Parallel resolution error for ${task.downloadId}: ${e.message}")
        }

        // Step 2: Fall back to sniffing each source's embed pages in a WebView
        for (source in task.sources) {
            // Skip the sources that CleanStreamResolver handles
            if (source.id == "server0_clean" || source.id == "backup_servers") continue

            // The candidates list is preferred, and the single tvUrl or movieUrl builder is used
            // only when that list is empty. For example, two tvUrlCandidates with season 2 and
            // episode 5 yield two URLs, which are tried in list order.
            val targetUrls = if (isTvPlayback) {
                val tvCandidates = source.tvUrlCandidates.ifEmpty { listOf(source.tvUrl) }
                tvCandidates.map { it(task.tmdbId, task.season!!, task.episode!!) }
            } else {
                val movieCandidates = source.movieUrlCandidates.ifEmpty { listOf(source.movieUrl) }
                movieCandidates.map { it(task.tmdbId) }
            }

            for (targetUrl in targetUrls) {
                // A builder that returns a blank string is skipped rather than loaded.
                if (targetUrl.isBlank()) continue
                Log.d(TAG, "Sequential resolving source ${source.id} for ${task.downloadId}")
                // Each candidate gets a fresh WebView and up to 12 seconds, so a task with N
                // candidates can wait about N times 12 seconds before it is marked failed.
                val captured = tryResolveSource(task.context, targetUrl)
                if (captured != null && LanreLinDownloadManager.isDownloadableMediaUrl(captured.url)) {
                    Log.d(TAG, "Successfully resolved stream for ${task.downloadId}: ${captured.url}")
                    manager.markResolved(task.downloadId, captured.url, captured.mimeType, captured.requestHeaders)
                    return
                }
            }
        }

        Log.w(TAG, "Failed to resolve stream for ${task.downloadId}")
        manager.markResolutionFailed(task.downloadId, "Stream resolution failed. Will auto-retry if enabled.")
    }

    /**
     * Bridges the WebView's callbacks into the suspending worker. The WebView is built on the main
     * thread, and the first event to claim the flag completes the deferred while the caller
     * suspends on await.
     */
    private suspend fun tryResolveSource(context: Context, embedUrl: String): CapturedMediaStream? {
        val capturedStream = CompletableDeferred<CapturedMediaStream?>()
        // This first-writer-wins flag is shared by the timeout, both capture callbacks and the
        // load-error path; compareAndSet lets exactly one of them clean up and complete, even
        // though shouldInterceptRequest runs off the main thread.
        val streamClaimed = AtomicBoolean(false)

        // WebView has to be created and driven on the main looper, so post returns at once and the
        // setup runs later on the main thread.
        Handler(Looper.getMainLooper()).post {
            // Building the WebView from the application context keeps it from holding a reference
            // to an Activity.
            val webView = WebView(context.applicationContext).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                settings.mediaPlaybackRequiresUserGesture = false
                settings.userAgentString = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36"
            }

            // It is declared as a nullable var first so that the runnable and the callbacks can
            // pass it to cleanupWebView for removal.
            var timeoutRunnable: Runnable? = null
            val handler = Handler(Looper.getMainLooper())
            timeoutRunnable = Runnable {
                // If a stream was already claimed, the timeout does nothing.
                if (streamClaimed.compareAndSet(false, true)) {
                    cleanupWebView(timeoutRunnable, webView, handler)
                    capturedStream.complete(null)
                }
            }
            // Give up on this source if no stream is captured in time
            handler.postDelayed(timeoutRunnable!!, 12000L)

            webView.webViewClient = object : WebViewClient() {
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // Cancelling makes the WebView abandon any load that has a certificate error
                    // instead of continuing.
                    handler?.cancel()
                }

                // This runs on a background thread for every request, including media fetched by
                // scripts, and it keeps the original request headers for later replay.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    val url = request?.url?.toString() ?: ""
                    if (LanreLinDownloadManager.isDownloadableMediaUrl(url) && streamClaimed.compareAndSet(false, true)) {
                        val mediaStream = processCapturedUrl(embedUrl, url, request?.requestHeaders)
                        // Cleanup and completion are posted back to the main thread because the
                        // WebView must be stopped and destroyed there.
                        handler.post {
                            cleanupWebView(timeoutRunnable, webView, handler)
                            capturedStream.complete(mediaStream)
                        }
                    }
                    // Requests are never blocked or replaced, so the page keeps loading normally.
                    return super.shouldInterceptRequest(view, request)
                }

                // A second capture point runs on the main thread without request headers;
                // whichever callback wins compareAndSet decides which headers the result carries.
                override fun onLoadResource(view: WebView?, urlStr: String?) {
                    super.onLoadResource(view, urlStr)
                    val url = urlStr ?: ""
                    if (LanreLinDownloadManager.isDownloadableMediaUrl(url) && streamClaimed.compareAndSet(false, true)) {
                        val mediaStream = processCapturedUrl(embedUrl, url, null)
                        handler.post {
                            cleanupWebView(timeoutRunnable, webView, handler)
                            capturedStream.complete(mediaStream)
                        }
                    }
                }
            }
            try {
                webView.loadUrl(embedUrl)
            } catch (e: Exception) {
                // If loadUrl throws synchronously, the result completes as null right away instead
                // of waiting for the timeout.
                if (streamClaimed.compareAndSet(false, true)) {
                    cleanupWebView(timeoutRunnable, webView, handler)
                    capturedStream.complete(null)
                }
            }
        }

        // Any exception from await, including cancellation of the waiting coroutine, becomes null,
        // which the caller treats as a failed candidate.
        return try {
            capturedStream.await()
        } catch (e: Exception) {
            null
        }
    }

    private fun cleanupWebView(timeoutRunnable: Runnable?, webView: WebView, handler: Handler) {
        // The timeout is removed first so it cannot fire after the WebView is destroyed; errors
        // from stopLoading or destroy are ignored.
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        try {
            webView.stopLoading()
            webView.destroy()
        } catch (_: Exception) {}
    }

    /**
     * Builds the headers for the later download. Captured request headers take priority, and
     * default values are added only for User-Agent, Referer and Cookie when they are absent.
     */
    private fun processCapturedUrl(embedUrl: String, mediaUrl: String, rawHeaders: Map<String, String>?): CapturedMediaStream {
        val cookieStr = try {
            // Cookies stored for the media URL take priority; the embed page's cookies are used
            // only when the media URL has none.
            android.webkit.CookieManager.getInstance().getCookie(mediaUrl) ?: android.webkit.CookieManager.getInstance().getCookie(embedUrl)
        } catch (_: Exception) {
            null
        }
        val headersToUse = mutableMapOf<String, String>()
        rawHeaders?.let { headersToUse.putAll(it) }
        if (!headersToUse.containsKey("User-Agent")) {
            // This string matches the WebView's userAgentString, so a request rebuilt from these
            // headers identifies itself the same way as the page load did.
            headersToUse["User-Agent"] = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36"
        }
        if (!headersToUse.containsKey("Referer")) {
            headersToUse["Referer"] = embedUrl
        }
        // For example, raw headers containing only Referer X plus stored cookie a=1 produce
        // Referer X, the default User-Agent and Cookie a=1.
        if (!cookieStr.isNullOrBlank() && !headersToUse.containsKey("Cookie")) {
            headersToUse["Cookie"] = cookieStr
        }

        return CapturedMediaStream(
            url = mediaUrl,
            mimeType = LanreLinDownloadManager.inferMimeType(mediaUrl),
            requestHeaders = headersToUse.toMap(),
            pageUrl = embedUrl
        )
    }

    /**
     * Passes the download id to CleanStreamResolver; the same id was used as its sessionKey in the
     * first stage.
     */
    fun cancelResolution(downloadId: String) {
        CleanStreamResolver.cancelResolutionFor(downloadId)
    }
}
