package com.lanrelin.plus.ui.clips

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Disk-backed LRU media cache shared by the clips feed.
 */
@OptIn(UnstableApi::class, InternalCoroutinesApi::class)
internal object ClipsMediaCache {

    /**
     * 300 MiB (314,572,800 bytes). Past this, the least recently used spans are evicted.
     */
    private const val MAX_CACHE_BYTES = 300L * 1024 * 1024
    /** Bytes downloaded by [preload]. */
    private const val PRELOAD_BYTES = 2L * 1024 * 1024

    /**
     * Volatile so that unsynchronized reads see the instance published inside the synchronized
     * cache().
     */
    @Volatile
    private var cache: SimpleCache? = null

    /**
     * Synchronized so that two first callers cannot each open a SimpleCache on the same folder.
     * Media3 rejects a second instance on that folder.
     */
    @Synchronized
    private fun cache(context: Context): SimpleCache {
        val existing = cache
        if (existing != null) return existing
        // Uses the application context so the process-wide singleton never holds an Activity.
        val created = SimpleCache(
            File(context.applicationContext.cacheDir, "lanrelin_clips_feed_cache"),
            LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
            StandaloneDatabaseProvider(context.applicationContext)
        )
        cache = created
        return created
    }

    /** Reads through the cache and falls back to the network when the cache fails. */
    fun dataSourceFactory(context: Context): CacheDataSource.Factory {
        val upstream = DefaultDataSource.Factory(
            context,
            androidx.media3.datasource.DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
        )
        // On a cache read or write error, the source bypasses the cache and reads upstream.
        return CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /**
     * Downloads the first [PRELOAD_BYTES] of a clip into the shared cache.
     * Cancelling the coroutine cancels the download.
     */
    suspend fun preload(context: Context, url: String) {
        if (url.isBlank()) return
        try {
            val dataSpec = DataSpec.Builder()
                .setUri(url)
                .setPosition(0L)
                .setLength(PRELOAD_BYTES.toLong())
                .build()
            // dataSpec.key is never set here, so the url becomes the key. The default cache key
            // for a spec without a key is its URI, so both lookups match.
            val cache = cache(context)
            // Skip the download when the first bytes are already cached.
            if (cache.isCached(dataSpec.key ?: url, 0L, PRELOAD_BYTES.toLong())) return

            // CacheWriter.cache() blocks, so coroutine cancellation is
            // forwarded to the writer by hand.
            var unregister: DisposableHandle? = null
            val writer = CacheWriter(
                dataSourceFactory(context).createDataSource(),
                dataSpec,
                null,
                null
            )
            // With no Job in the context, nothing can cancel the blocking write.
            val job = coroutineContext[Job]
            if (job != null) {
                // A non-null cause means cancellation or failure. Normal completion leaves the
                // writer alone.
                unregister = job.invokeOnCompletion(onCancelling = true) { cause -> if (cause != null) writer.cancel() }
            }
            try {
                writer.cache()
            } catch (_: Exception) {
                // Cancelled or network hiccup — pre-warming is best-effort.
            } finally {
                // Removes the handler so it does not stay registered on a long-lived Job after
                // preload returns.
                unregister?.dispose()
            }
        } catch (_: Exception) {
            // Best-effort pre-warm; playback falls back to streaming if it fails.
        }
    }
}
