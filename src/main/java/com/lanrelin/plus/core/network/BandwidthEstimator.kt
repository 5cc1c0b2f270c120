/*
 * Estimates download throughput in bits per second from OkHttp response timings. The shared event
 * listener times each response body transfer and passes it to recordThroughputSample, which folds
 * it into an exponentially weighted average. getCurrentEstimateBps returns that average, or a
 * guess from the active network's reported link speed before any sample has been accepted. One
 * process-wide instance is reached through Default.
 */
package com.lanrelin.plus.core.network

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

class BandwidthEstimator private constructor() {

    /**
     * Written only inside the synchronized recordThroughputSample; volatile lets
     * getCurrentEstimateBps read it without taking the lock.
     */
    @Volatile
    private var ewmaBps: Double = 0.0
    /**
     * Only used to tell whether a sample is the first one.
     */
    private val sampleCount = AtomicInteger(0)
    private val suppressedTiers = ConcurrentHashMap.newKeySet<String>()

    // Times the response body transfer and feeds it into the throughput estimate.
    val eventListener: EventListener = object : EventListener() {

        // Every call shares this listener, so start times are kept per call.
        private val requestStartMs = ConcurrentHashMap<Call, Long>()

        override fun responseHeadersEnd(call: Call, response: Response) {
            // Starting the clock once headers end means the measured time covers the body transfer
            // alone, not connection setup or server wait.
            requestStartMs[call] = System.currentTimeMillis()
        }

        override fun responseBodyEnd(call: Call, byteCount: Long) {
            // Calls with no recorded start time are ignored.
            val startMs = requestStartMs.remove(call) ?: return
            val durationMs = System.currentTimeMillis() - startMs
            if (byteCount > 0 && durationMs > 5) {
                recordThroughputSample(byteCount, durationMs)
            }
        }

        override fun callFailed(call: Call, ioe: IOException) {
            // Drops the start time of a failed call so the map does not keep it.
            requestStartMs.remove(call)
        }
    }

    fun estimateColdStartFromCapabilities(context: Context?): Long {
        if (context == null) return DEFAULT_BITRATE_BPS
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val network = cm?.activeNetwork
            val caps = cm?.getNetworkCapabilities(network)
            // A missing manager, network or capabilities object yields 0, which takes the default
            // branch.
            val downKbps = caps?.linkDownstreamBandwidthKbps ?: 0
            if (downKbps > 0) {
                // Use 35% of the reported link bandwidth, clamped to 1..100 Mbps.
                (downKbps.toLong() * 1000L * 0.35).toLong()
                    .coerceIn(1_000_000L, 100_000_000L)
            } else {
                DEFAULT_BITRATE_BPS
            }
        } catch (e: Exception) {
            DEFAULT_BITRATE_BPS
        }
    }

    @Synchronized
    fun recordThroughputSample(bytesTransferred: Long, durationMs: Long) {
        // Samples under 32 KiB or lasting 5 ms or less are discarded.
        if (bytesTransferred < 32_768L || durationMs <= 5L) return

        // Converts bytes to bits per second: 1,000,000 bytes in 800 ms gives 10,000,000 bps.
        val sampleBps = (bytesTransferred * 8.0 * 1000.0) / durationMs

        // Exponentially weighted moving average; the first sample seeds it.
        val isFirst = sampleCount.getAndIncrement() == 0
        if (isFirst || ewmaBps <= 0.0) {
            ewmaBps = sampleBps
        } else {
            val alpha = 0.25
            // With a 20 Mbps average and a 10 Mbps sample: 0.25*10 + 0.75*20 = 17.5 Mbps.
            ewmaBps = alpha * sampleBps + (1.0 - alpha) * ewmaBps
        }
    }

    fun getCurrentEstimateBps(context: Context? = null): Long {
        val ewma = ewmaBps.toLong()
        // The average stays 0 until a sample is accepted, so early calls fall back to the
        // link-speed guess.
        return if (ewma > 0L) ewma else estimateColdStartFromCapabilities(context)
    }

    companion object {
        const val DEFAULT_BITRATE_BPS = 10_000_000L

        /**
         * Created on first access; Kotlin's lazy initialisation is synchronized by default.
         */
        val Default: BandwidthEstimator by lazy { BandwidthEstimator() }
    }
}
