/*
 * Keeps a process-wide catalog of stream entries keyed by id and prefetches the start of each
 * stream into a disk cache through Media3's DownloadManager, so players built later read the same
 * cached bytes. startSecretPreviewCache adds or replaces an entry, queues a download whose request
 * carries a byte budget, then resolves an HLS master playlist to its lowest-bandwidth variant and
 * hands the result to markResolved. markResolved updates the entry and starts a coroutine that
 * polls the download index every second and sends a stop reason once the budget is cached.
 * Upstream requests made through the cache factory pass through a resolver that adds the headers
 * of the catalog entry whose host matches. The catalog is touched from the IO scope, the main
 * thread and data-source threads, and every access synchronizes on the manager instance.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.net.URI
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so get in the companion is the only way to obtain the single
 * instance.
 */
class LanreLinStreamManager private constructor(context: Context) {

    companion object {
        private const val TAG = "LanreLinStreamManager"
        
        @Volatile
        private var instance: LanreLinStreamManager? = null
        
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock keeps two threads from both constructing one. Only the
         * context from the first call is used; later contexts are ignored.
         */
        fun get(context: Context): LanreLinStreamManager {
            return instance ?: synchronized(this) {
                instance ?: LanreLinStreamManager(context).also { instance = it }
            }
        }
    }

    /**
     * Only the application context is kept, since this object lives as long as the process.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the other launches on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * The same database backs both the cache index and the download index.
     */
    private val databaseProvider = StandaloneDatabaseProvider(appContext)
    private val streamCacheDirectory = File(appContext.filesDir, "LanreLinStreamCache")
    
    /**
     * Built on first use. If creating the directory or the cache throws, a second cache under
     * cacheDir is used instead. NoOpCacheEvictor never frees space by itself, so bytes leave only
     * through the purge methods or removed downloads.
     */
    val streamCache: SimpleCache by lazy {
        try {
            if (!streamCacheDirectory.exists()) streamCacheDirectory.mkdirs()
            SimpleCache(streamCacheDirectory, NoOpCacheEvictor(), databaseProvider)
        } catch (e: Exception) {
            SimpleCache(File(appContext.cacheDir, "LanreLinStreamFallback"), NoOpCacheEvictor(), databaseProvider)
        }
    }

    /**
     * Allows redirects between http and https, with a 20 s connect timeout and a 30 s read
     * timeout.
     */
    private val upstreamFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36")
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(20_000)
        .setReadTimeoutMs(30_000)

    // Adds the catalog entry's request headers to every upstream request.
    private val resolvingUpstreamFactory = ResolvingDataSource.Factory(upstreamFactory) { dataSpec ->
        val headers = headersFor(dataSpec.uri)
        // With no matching entry the original spec is passed through unchanged.
        if (headers.isEmpty()) dataSpec else dataSpec.withAdditionalHeaders(headers)
    }

    /**
     * Shared by the downloader and every player, so prefetched bytes are what playback reads
     * first. FLAG_IGNORE_CACHE_ON_ERROR makes a cache error fall back to reading upstream.
     */
    val streamCacheDataSourceFactory = CacheDataSource.Factory()
        .setCache(streamCache)
        .setUpstreamDataSourceFactory(resolvingUpstreamFactory)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    /**
     * Three threads, matching the three parallel downloads set in init.
     */
    private val downloaderExecutor = Executors.newFixedThreadPool(3)
    
    /**
     * Used only for fetching playlists in selectHlsVariant, separately from the Media3 HTTP stack.
     */
    private val resolverHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor(StubInterceptor)
        .build()

    /**
     * Guarded by this instance's monitor. Ids stay unique because an entry is removed before one
     * with the same id is added.
     */
    private val catalog = mutableListOf<StreamCatalogEntry>()

    /**
     * Downloads write into streamCache through the cache factory, so their bytes are the same ones
     * playback reads.
     */
    val media3DownloadManager = DownloadManager(
        appContext,
        DefaultDownloadIndex(databaseProvider),
        DefaultDownloaderFactory(streamCacheDataSourceFactory, downloaderExecutor)
    )

    /**
     * The settings go to the main thread, the same thread this class uses for every other call
     * into the download manager.
     */
    init {
        mainHandler.post {
            media3DownloadManager.maxParallelDownloads = 3
            // Requirements(0) sets no network, charging or idle conditions, so downloads may run
            // on any connection.
            media3DownloadManager.requirements = Requirements(0)
            media3DownloadManager.resumeDownloads()
        }
    }

    suspend fun startSecretPreviewCache(
        secretId: String, 
        title: String, 
        mediaUrl: String, 
        mimeType: String?, 
        headers: Map<String, String>
    ): String? = withContext(Dispatchers.IO) {
        val cleanId = secretId.trim()
        if (cleanId.isBlank() || mediaUrl.startsWith("file://")) return@withContext null
        
        val mime = mimeType ?: LanreLinDownloadManager.inferMimeType(mediaUrl)
        val sanitizedHeaders = sanitizeRequestHeaders(headers)
        
        // With pageUrl "about:blank" the entry has no page host, so headersFor can match it only
        // by media host, and its default Referer is that string unless the caller supplied one.
        val newEntry = StreamCatalogEntry(
            id = cleanId,
            title = title,
            pageUrl = "about:blank",
            resolvedUrl = mediaUrl,
            mimeType = mime,
            requestHeaders = sanitizedHeaders
        )
        
        // Replacing by id keeps a repeated call from leaving two entries for one id.
        synchronized(this@LanreLinStreamManager) {
            catalog.removeAll { it.id == cleanId }
            catalog.add(newEntry)
        }
        
        // Budget in bytes. For example, a setting of 50 gives 50 × 1024 × 1024 = 52,428,800.
        val bufferBytes = LanreLinSettings.mediaBufferMb.value * 1024 * 1024L
        // The request's data carries the budget as decimal text.
        val buildRequest = DownloadRequest.Builder(cleanId, stubUrl(mediaUrl).toUri())
            .setData(bufferBytes.toString().toByteArray())
            .build()
            
        try {
            // The enqueue happens later on the main thread, so the log below records only that it
            // was posted; errors from sendAddDownload are caught and logged inside the posted
            // block.
            mainHandler.post {
                try {
                    DownloadService.sendAddDownload(appContext, LanreLinStreamService::class.java, buildRequest, false)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to enqueue background download: ${e.message}", e)
                }
            }
            Log.d(TAG, "Successfully enqueued background prefetch limit of ${bufferBytes / 1024 / 1024}MB for: $cleanId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue background download: ${e.message}", e)
        }
        
        try {
            // selectHlsVariant already returns its input on any error of its own, so this catch
            // mainly covers markResolved. In both branches the entry ends up resolved and the id
            // is returned.
            val resolvedMasterUrl = selectHlsVariant(mediaUrl, sanitizedHeaders)
            markResolved(cleanId, resolvedMasterUrl, mime, sanitizedHeaders)
            cleanId
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve HLS variant for secret flow: ${e.message}", e)
            markResolved(cleanId, mediaUrl, mime, sanitizedHeaders)
            cleanId
        }
    }

    /**
     * Does nothing if the id is not in the catalog. Otherwise it stores the URL, MIME type and
     * filtered headers at once, then refines the HLS variant and watches the download in the
     * background.
     */
    fun markResolved(
        id: String, 
        mediaUrl: String, 
        mimeType: String?, 
        requestHeaders: Map<String, String> = emptyMap()
    ) {
        val resolvedMime = mimeType ?: LanreLinDownloadManager.inferMimeType(mediaUrl)
        val sanitizedHeaders = sanitizeRequestHeaders(requestHeaders)
        
        val entry: StreamCatalogEntry
        synchronized(this@LanreLinStreamManager) {
            // synchronized is inline, so this return leaves markResolved and releases the lock.
            val existingEntry = catalog.find { it.id == id } ?: return
            entry = existingEntry.copy(
                resolvedUrl = mediaUrl,
                mimeType = resolvedMime,
                requestHeaders = sanitizedHeaders
            )
            val indexOfExisting = catalog.indexOf(existingEntry)
            catalog[indexOfExisting] = entry
        }
        
        scope.launch {
            try {
                // Treats the URL as HLS when it contains ".m3u8" or the MIME type contains
                // "mpegurl", which covers both the x-mpegURL and vnd.apple.mpegurl forms.
                if (mediaUrl.contains(".m3u8", ignoreCase = true) || 
                    resolvedMime.contains("mpegurl", ignoreCase = true)) {
                    
                    val selectedVariant = selectHlsVariant(mediaUrl, sanitizedHeaders)
                    // A URL that is already a media playlist comes back unchanged, and the entry
                    // is left as it is.
                    if (selectedVariant != mediaUrl) {
                        Log.d(TAG, "Secret flow promoted best low-res variant for $id: $selectedVariant")
                        synchronized(this@LanreLinStreamManager) {
                            val index = catalog.indexOfFirst { it.id == id }
                            if (index != -1) {
                                // Rebuilt from the snapshot taken above, with the HLS MIME type
                                // forced.
                                catalog[index] = entry.copy(
                                    resolvedUrl = selectedVariant,
                                    mimeType = MimeTypes.APPLICATION_M3U8
                                )
                            }
                        }
                    }
                }

                val bufferBytes = LanreLinSettings.mediaBufferMb.value * 1024 * 1024L
                // The download grows after it is queued, so its entry in the index is read again every
                // second until it holds the buffer, ends or stops, or the id leaves the catalog.
                var watching = true
                // Catalog membership is checked on every pass, so purging the id ends the watch
                // within about a second.
                while (watching && synchronized(this@LanreLinStreamManager) { catalog.any { it.id == id } }) {
                    // The index is read on the main thread and returns a cursor over every
                    // download, not only this manager's.
                    val cachedItems = withContext(Dispatchers.Main) {
                        media3DownloadManager.downloadIndex.getDownloads()
                    }
                    while (cachedItems.moveToNext()) {
                        val item = cachedItems.download
                        if (item.request.id == id) {
                            val currentBytes = item.bytesDownloaded
                            // Example: with a 52,428,800-byte budget, a download at 53,000,000
                            // bytes gets the stop reason and the watch ends.
                            if (currentBytes >= bufferBytes) {
                                mainHandler.post {
                                    try {
                                        DownloadService.sendSetStopReason(
                                            appContext,
                                            LanreLinStreamService::class.java,
                                            id,
                                            MIN_BUFFER_STOP_REASON,
                                            false
                                        )
                                    } catch (e: Exception) {
                                        Log.e(TAG, "Failed to stop background download: ${e.message}", e)
                                    }
                                }
                                watching = false
                                break
                            }
                            // A download that is completed, failed or already stopped will not
                            // grow, so watching ends. If no download with this id is in the index
                            // yet, because the add is still queued, polling continues.
                            if (item.isTerminalState || item.state == Download.STATE_STOPPED) watching = false
                        }
                    }
                    // break leaves only the inner loop, so the cursor is closed on every pass.
                    cachedItems.close()
                    if (watching) delay(1_000)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in guard refinement for $id", e)
            }
        }
    }

    /**
     * Returns null if the id is unknown or has no resolved URL yet. The player comes back prepared
     * and set to play, and the caller must release it. DefaultDataSource sends network URIs
     * through the cache factory.
     */
    fun createStreamPlayer(context: Context, id: String): ExoPlayer? {
        val entry = synchronized(this@LanreLinStreamManager) {
            catalog.find { it.id == id }
        } ?: return null
        
        val playbackUrl = entry.resolvedUrl ?: return null
        val mediaItem = MediaItem.Builder()
            .setMediaId(id)
            .setUri(stubUrl(playbackUrl))
            .setMimeType(entry.mimeType)
            .build()
            
        val mSourceFactory = DefaultMediaSourceFactory(
            DefaultDataSource.Factory(context, streamCacheDataSourceFactory)
        )
        
        val player = ExoPlayer.Builder(context, DefaultRenderersFactory(context), mSourceFactory).build()
        player.setMediaItem(mediaItem)
        player.prepare()
        player.playWhenReady = true
        return player
    }

    /**
     * Any error from removing the download is swallowed, so the catalog entry is still dropped
     * afterwards.
     */
    fun purgeStreamCache(secretId: String) {
        scope.launch {
            try {
                withContext(Dispatchers.Main) { media3DownloadManager.removeDownload(secretId) }
            } catch (e: Throwable) {
                // ignore
            }
            synchronized(this@LanreLinStreamManager) {
                catalog.removeAll { it.id == secretId }
            }
        }
    }

    /**
     * Removes every catalog entry and its download, then removes every resource from the cache.
     * The download index is shared with the offline downloads, so only the catalog's ids go.
     */
    fun purgeAllStreamCache() {
        scope.launch {
            val ids = synchronized(this@LanreLinStreamManager) {
                // The ids are copied and the catalog cleared in one locked step, which also ends
                // every watch loop on its next pass.
                catalog.map { it.id }.also { catalog.clear() }
            }
            try {
                withContext(Dispatchers.Main) { ids.forEach { media3DownloadManager.removeDownload(it) } }
            } catch (e: Throwable) {
                // ignore
            }
            try {
                for (key in streamCache.keys) {
                    streamCache.removeResource(key)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error purging all stream cache directory", e)
            }
        }
    }

    /**
     * Answers from the catalog alone: true as soon as the id has a resolved URL from markResolved.
     * Downloaded bytes are not checked, and an unknown id gives false.
     */
    fun isBufferThresholdReached(downloadId: String): Boolean {
        val entry = synchronized(this@LanreLinStreamManager) {
            catalog.find { it.id == downloadId }
        }
        return entry?.resolvedUrl != null
    }

    // Finds the catalog entry whose media or page host matches the request host
    // (the same host or one of its subdomains).
    private fun headersFor(uri: Uri): Map<String, String> {
        // The first entry in catalog order whose host matches wins.
        val requestHost = uri.host.orEmpty()
        val matchedEntry = synchronized(this@LanreLinStreamManager) {
            catalog.find { item ->
                val itemHost = item.resolvedUrl?.let { Uri.parse(it).host }
                val pageHost = Uri.parse(item.pageUrl).host
                hostMatches(itemHost, requestHost) || hostMatches(pageHost, requestHost)
            }
        } ?: return emptyMap()
        
        val headers = mutableMapOf<String, String>()
        // Caller headers go in first, so their Referer or User-Agent override the defaults below.
        headers.putAll(matchedEntry.requestHeaders)
        
        headers.putIfAbsent("Referer", matchedEntry.pageUrl)
        headers.putIfAbsent(
            "User-Agent", 
            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36"
        )
        return headers
    }

    private fun hostMatches(itemHost: String?, requestHost: String): Boolean {
        // Matches equal hosts or a subdomain in either direction, ignoring case. For example, item
        // example.com with request cdn.example.com matches, and so does item cdn.example.com with
        // request example.com.
        if (itemHost.isNullOrBlank() || requestHost.isBlank()) return false
        return itemHost.equals(requestHost, ignoreCase = true) ||
            requestHost.endsWith(".$itemHost", ignoreCase = true) ||
            itemHost.endsWith(".$requestHost", ignoreCase = true)
    }

    // Follows an HLS master playlist down to its lowest-bandwidth variant, at most two levels deep.
    private fun selectHlsVariant(masterUrl: String, headers: Map<String, String>, quality: DownloadQuality = DownloadQuality.DATA_SAVER, depth: Int = 0): String {
        // Depth 0 is the master and depth 1 the chosen variant, so at most two playlists are
        // fetched.
        if (depth >= 2) return masterUrl
        return try {
            val requestBuilder = Request.Builder().url(masterUrl)
            for ((k, v) in headers) requestBuilder.header(k, v)
            // header() replaces any User-Agent taken from the caller's headers.
            requestBuilder.header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36")
            
            resolverHttpClient.newCall(requestBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) return masterUrl
                val body = response.body?.string().orEmpty()
                if (!body.contains("#EXT-X-STREAM-INF")) return masterUrl
                
                val lines = body.lineSequence().map { it.trim() }.toList()
                val variants = mutableListOf<Pair<Long, String>>()
                
                for (i in lines.indices) {
                    val line = lines[i]
                    if (line.startsWith("#EXT-X-STREAM-INF")) {
                        // Whichever of BANDWIDTH or AVERAGE-BANDWIDTH appears first on the line is
                        // used. A missing value counts as 0 and therefore sorts first.
                        val bwMatch = Regex("(?:AVERAGE-)?BANDWIDTH=(\\d+)").find(line)
                        val bw = bwMatch?.groupValues?.getOrNull(1)?.toLongOrNull() ?: 0L
                        // The variant URI is the next non-blank line that is not a tag, and
                        // relative URIs are resolved against the playlist URL.
                        val nextLine = lines.drop(i + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") }
                        if (nextLine != null) {
                            variants.add(bw to URI(masterUrl).resolve(nextLine).toString())
                        }
                    }
                }
                
                // Example: variants at 800000 and 2500000 pick the 800000 one. sortedBy is stable,
                // so ties keep playlist order, and no variants leaves the master URL.
                val bestVariantUrl = variants.sortedBy { it.first }.firstOrNull()?.second ?: masterUrl
                if (bestVariantUrl == masterUrl) bestVariantUrl else selectHlsVariant(bestVariantUrl, headers, quality, depth + 1)
            }
        } catch (e: Throwable) {
            masterUrl
        }
    }

    // Drops headers that the HTTP stack or the cache manages itself.
    private fun sanitizeRequestHeaders(headers: Map<String, String>): Map<String, String> {
        // Keys are lowercased before the check, so matching ignores case.
        val forbiddenKeys = setOf(
            "accept-encoding", "content-length", "connection", "host", 
            "if-modified-since", "if-none-match", "if-range", "range"
        )
        return headers.filterKeys { it.lowercase(Locale.ROOT) !in forbiddenKeys }
    }
}
