/*
 * Pairs a trailer playback source with its timestamp in milliseconds.
 */
package com.lanrelin.plus.core.trailer

private data class CacheEntry(
    val source: TrailerPlaybackSource,
    val timestampMs: Long,
)
