/*
 * Keeps two views of each download in step. One is a catalog of entries (title, page, resolved
 * stream, error) saved as JSON in SharedPreferences; the other is media3's Download state under
 * the same id. An entry is queued first, then either marked resolved, which hands a request to
 * media3 through the main-thread handler, or marked failed. Listener callbacks and a 500 ms
 * progress tick refresh the states, and every change rebuilds the published list in publish(). A
 * finished non-media download is copied out of the cache into a file on a background thread.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's downloads: a catalog of what the user asked for (title, page, the stream once resolved)
 * over media3's DownloadManager, which fetches the streams into a cache under filesDir. The list
 * the screens show is [downloads], one [DownloadItem] per catalog entry.
 */
@UnstableApi
class LanreLinDownloadManager private constructor(context: Context) {
    /**
     * Only the application context is held, so the singleton keeps no Activity alive.
     */
    private val app = context.applicationContext
    /**
     * Every call into media3's DownloadManager is posted to this handler, and the progress tick
     * runs on it too.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The whole catalog lives as one JSON string under "catalog".
     */
    private val prefs = app.getSharedPreferences("lanrelin_downloads", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Insertion-ordered, so the list keeps the order ids were first queued; putting an existing id
     * again replaces its value but keeps its place.
     */
    private val catalog = LinkedHashMap<String, DownloadCatalogEntry>()
    /**
     * The latest media3 Download per id; an id missing here has not reached media3 yet or has been
     * removed from it.
     */
    private val states = HashMap<String, Download>()

    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())
    val downloads: StateFlow<List<DownloadItem>> = _downloads.asStateFlow()

    private val databaseProvider = StandaloneDatabaseProvider(app)
    /**
     * NoOpCacheEvictor never evicts, so a cached stream stays until its download is removed. A
     * SimpleCache folder can be opened by one instance at a time, which is why get() hands out one
     * manager.
     */
    val cache = SimpleCache(File(app.filesDir, "LanreLinDownloads"), NoOpCacheEvictor(), databaseProvider)
    /**
     * Allows redirects that switch between http and https.
     */
    val httpDataSourceFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
    /**
     * Download work runs on a pool of two threads.
     */
    val media3DownloadManager = DownloadManager(app, databaseProvider, cache, httpDataSourceFactory, Executors.newFixedThreadPool(2))
    /**
     * A single thread, so completed files are copied out one at a time in the order they finish.
     */
    private val fileWriter = Executors.newSingleThreadExecutor()

    /**
     * Polls currentDownloads every 500 ms and republishes; it stops rescheduling itself once
     * nothing is in STATE_DOWNLOADING.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            media3DownloadManager.currentDownloads.forEach { states[it.request.id] = it }
            publish()
            if (media3DownloadManager.currentDownloads.any { it.state == Download.STATE_DOWNLOADING }) main.postDelayed(this, 500)
        }
    }

    init {
        // JSON that fails to parse is ignored and the catalog starts empty; each entry is filed
        // under its own id.
        prefs.getString("catalog", null)?.let { json ->
            runCatching { gson.fromJson<List<DownloadCatalogEntry>>(json, object : TypeToken<List<DownloadCatalogEntry>>() {}.type) }
                .getOrNull()?.forEach { catalog[it.id] = it }
        }
        media3DownloadManager.addListener(object : DownloadManager.Listener {
            override fun onInitialized(downloadManager: DownloadManager) {
                // Reads every download media3 has stored, including ones finished in earlier runs,
                // once its index is ready.
                downloadManager.downloadIndex.getDownloads().use { cursor ->
                    while (cursor.moveToNext()) states[cursor.download.request.id] = cursor.download
                }
                publish()
            }

            override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
                states[download.request.id] = download
                // The copy runs on fileWriter, off this thread; saveAsFile itself decides whether
                // there is anything to export.
                if (download.state == Download.STATE_COMPLETED) fileWriter.execute { saveAsFile(download.request.id) }
                if (download.state == Download.STATE_DOWNLOADING) {
                    // The pending tick is removed before posting, so only one polling loop runs
                    // however many downloads change.
                    main.removeCallbacks(progressTick)
                    main.post(progressTick)
                }
                publish()
            }

            override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
                states.remove(download.request.id)
                publish()
            }
        })
        // Shows the restored catalog straight away; entries without a media3 state read as QUEUED
        // or FAILED until onInitialized.
        publish()
    }

    /** Adds an entry that waits for its stream to be resolved. */
    fun queue(downloadId: String, title: String, subtitle: String, imageUrl: String?, mediaType: DownloadMediaType, pageUrl: String) {
        // Queuing an id again builds a fresh entry, so every field it doesn't pass takes the entry
        // type's default, but the original createdAtMs is kept.
        synchronized(catalog) {
            val old = catalog[downloadId]
            catalog[downloadId] = DownloadCatalogEntry(downloadId, title, subtitle, imageUrl, mediaType, pageUrl,
                createdAtMs = old?.createdAtMs ?: System.currentTimeMillis(),
                isSecretPreview = downloadId.startsWith("secret_preview_"))
        }
        save()
        publish()
    }

    /** The stream of an entry is known: media3 starts fetching it. */
    fun markResolved(downloadId: String, url: String, mimeType: String?, requestHeaders: Map<String, String>) {
        // For example, ".../a.m3u8?x=1" with no MIME type given becomes HLS.
        val mime = mimeType ?: inferMimeType(url)
        synchronized(catalog) {
            // An id that is no longer in the catalog, for example one removed while resolving, is
            // dropped, and nothing is downloaded.
            val entry = catalog[downloadId] ?: return
            catalog[downloadId] = entry.copy(resolvedUrl = url, mimeType = mime, requestHeaders = requestHeaders, resolving = false, errorMessage = null)
        }
        save()
        // The request id is the download id, so the media3 state and the catalog entry share a
        // key; the URI goes through stubUrl exactly as saveAsFile reads it back.
        val request = DownloadRequest.Builder(downloadId, Uri.parse(stubUrl(url))).setMimeType(mime).build()
        main.post {
            // The headers are set on the one shared factory, so they apply to every request it
            // opens from then on, not only this one.
            httpDataSourceFactory.setDefaultRequestProperties(requestHeaders)
            media3DownloadManager.addDownload(request)
            // Lifts any manager-wide pause so the new download can start.
            media3DownloadManager.resumeDownloads()
            // If the service fails to start, the failure is ignored; the download has already been
            // added.
            runCatching { DownloadService.start(app, LanreLinDownloadService::class.java) }
            publish()
        }
    }

    /**
     * An entry with an error message and no media3 state shows as FAILED.
     */
    fun markResolutionFailed(downloadId: String, message: String) {
        synchronized(catalog) {
            val entry = catalog[downloadId] ?: return
            catalog[downloadId] = entry.copy(resolving = false, errorMessage = message)
        }
        save()
        publish()
    }

    fun getCatalogItemTitle(id: String): String? = synchronized(catalog) { catalog[id]?.title }

    /**
     * A non-zero stop reason moves the download to STATE_STOPPED, which publish shows as PAUSED.
     */
    fun pause(id: String) = main.post { media3DownloadManager.setStopReason(id, STOP_REASON_PAUSED) }

    fun resume(id: String) = main.post { media3DownloadManager.setStopReason(id, Download.STOP_REASON_NONE) }

    /**
     * The entry leaves the published list at once, before media3 gets round to removing the
     * download on the main thread.
     */
    fun remove(id: String) {
        synchronized(catalog) { catalog.remove(id) }
        save()
        main.post { media3DownloadManager.removeDownload(id) }
        publish()
    }

    /** Where a finished download that isn't media (a ZIP, a PDF...) is kept: a file under its detected name. */
    fun savedFile(title: String) = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(app.filesDir, Environment.DIRECTORY_DOWNLOADS), title)

    // A finished download that isn't media leaves the media cache for its file, and its entry is saved to the device.
    private fun saveAsFile(id: String) {
        // The entry is read again here because it can be removed between completion and this run.
        val entry = synchronized(catalog) { catalog[id] } ?: return
        val url = entry.resolvedUrl ?: return
        val mime = entry.mimeType.orEmpty()
        // Anything that counts as media stays in the cache for playback: a media type other than
        // OTHER, a video or audio MIME type, or a URL with a media extension.
        if (entry.mediaType != DownloadMediaType.OTHER || mime.startsWith("video/") || mime.startsWith("audio/") || isDownloadableMediaUrl(url)) return
        val file = savedFile(entry.title).apply { parentFile?.mkdirs() }
        // No upstream source is set, so the copy reads from the cache alone, looking the data up
        // under the same stubUrl URI the request was made with.
        DataSourceInputStream(CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(null).createDataSource(), DataSpec(Uri.parse(stubUrl(url))))
            .use { input -> file.outputStream().use { input.copyTo(it) } }
        // isSavedToDevice makes publish report COMPLETED with the file's size, even once media3's
        // record is removed below.
        synchronized(catalog) { catalog[id] = entry.copy(isSavedToDevice = true, exportedSizeBytes = file.length()) }
        save()
        main.post { media3DownloadManager.removeDownload(id) }
    }

    /** A stopped secret preview leaves nothing behind: its entry and its cached stream go. */
    fun purgeSecretPreviewCache(id: String) = remove(id)

    private fun save() {
        val entries = synchronized(catalog) { catalog.values.toList() }
        prefs.edit().putString("catalog", gson.toJson(entries)).apply()
    }

    /**
     * Each catalog entry becomes one DownloadItem; media3 states with no catalog entry are not
     * shown.
     */
    private fun publish() {
        val entries = synchronized(catalog) { catalog.values.toList() }
        _downloads.value = entries.map { e ->
            val d = states[e.id]
            val status = when {
                e.isSavedToDevice -> DownloadStatus.COMPLETED
                // A resolution error only decides the status while media3 has no state; once
                // media3 has one, that state wins.
                e.errorMessage != null && d == null -> DownloadStatus.FAILED
                d == null -> DownloadStatus.QUEUED
                d.state == Download.STATE_COMPLETED -> DownloadStatus.COMPLETED
                d.state == Download.STATE_FAILED -> DownloadStatus.FAILED
                d.state == Download.STATE_STOPPED -> DownloadStatus.PAUSED
                d.state == Download.STATE_DOWNLOADING || d.state == Download.STATE_RESTARTING -> DownloadStatus.DOWNLOADING
                else -> DownloadStatus.QUEUED
            }
            // Unknown media3 progress is negative, so it is raised to 0; a completed item always
            // shows 100.
            val percent = if (status == DownloadStatus.COMPLETED) 100f else d?.percentDownloaded?.coerceAtLeast(0f) ?: 0f
            // An unknown content length (zero or less) falls back to the size of the exported
            // file.
            DownloadItem(
                id = e.id, title = e.title, subtitle = e.subtitle, imageUrl = e.imageUrl, mediaType = e.mediaType,
                status = status, downloadedBytes = d?.bytesDownloaded ?: 0L,
                sizeBytes = d?.contentLength?.takeIf { it > 0 } ?: e.exportedSizeBytes, percentDownloaded = percent,
                errorMessage = e.errorMessage, pageUrl = e.pageUrl, resolvedUrl = e.resolvedUrl, mimeType = e.mimeType,
                requestHeaders = e.requestHeaders, createdAtMs = e.createdAtMs, attachedSubtitlePath = e.attachedSubtitlePath,
                isSavedToDevice = e.isSavedToDevice, isSecretPreview = e.isSecretPreview
            )
        }
    }

    companion object {
        private const val STOP_REASON_PAUSED = 1
        @Volatile private var instance: LanreLinDownloadManager? = null

        /**
         * The volatile field is read without the lock, then checked again inside it; an instance
         * built for another application context is replaced.
         */
        fun get(context: Context): LanreLinDownloadManager =
            instance?.takeIf { it.app === context.applicationContext }
                ?: synchronized(this) {
                    instance?.takeIf { it.app === context.applicationContext }
                        ?: LanreLinDownloadManager(context).also { instance = it }
                }

        private val MEDIA_EXTENSIONS = listOf(".m3u8", ".mp4", ".mkv", ".webm", ".mov", ".m4v", ".mpd")
        private val SUBTITLE_EXTENSIONS = listOf(".vtt", ".srt", ".ass", ".ssa")

        private fun path(url: String) = url.substringBefore('?').substringBefore('#').lowercase()

        /**
         * Only http and https URLs can count as media; subtitle URLs below are matched on any
         * scheme.
         */
        fun isDownloadableMediaUrl(url: String?): Boolean =
            url != null && (url.startsWith("http://") || url.startsWith("https://")) && MEDIA_EXTENSIONS.any { path(url).endsWith(it) }

        fun isSubtitleDownloadUrl(url: String?): Boolean = url != null && SUBTITLE_EXTENSIONS.any { path(url).endsWith(it) }

        /**
         * Any other extension, or none, is treated as MP4.
         */
        fun inferMimeType(url: String): String = when {
            path(url).endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            path(url).endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            path(url).endsWith(".webm") -> MimeTypes.VIDEO_WEBM
            path(url).endsWith(".mkv") -> MimeTypes.VIDEO_MATROSKA
            else -> MimeTypes.VIDEO_MP4
        }
    }
}
