/*
 * Runs one in-app trailer extraction for a YouTube URL under a 30-second limit, and returns null
 * for a blank URL, a failure or a timeout.
 */
package com.lanrelin.plus.core.trailer

import android.util.Log
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.cancellation.CancellationException

internal class TrailerExtractBlock(
    private val youtubeUrl: String,
    private val extractor: InAppYouTubeExtractor,
    private val singleUrl: Boolean
) {
    suspend fun extract(): TrailerPlaybackSource? {
        if (youtubeUrl.isBlank()) return null
        val result = runCatching {
            withTimeout(30_000L) {
                extractor.extractPlaybackSourceInternal(youtubeUrl, singleUrl)
            }
        }
        // runCatching also catches cancellation, but a timeout is itself a CancellationException,
        // so it is excluded here: a timeout yields null, while any other cancellation is rethrown.
        result.exceptionOrNull()?.let { if (it is CancellationException && it !is TimeoutCancellationException) throw it }
        if (result.isFailure) {
            Log.w("InAppYouTubeExtractor", "Trailer extractor failed for $youtubeUrl: ${result.exceptionOrNull()?.message}")
        }
        return result.getOrNull()
    }
}
