/*
 * Classifies URLs by substring checks alone, without network access. inferMimeType maps HLS, DASH
 * and MP4 markers to MIME types. isDownloadableMediaUrl rejects blob, subtitle and ad-related URLs
 * and then requires a known MIME type, while isSubtitleDownloadUrl flags subtitle files and
 * subtitle archives.
 */
package com.lanrelin.plus.data

import java.util.Locale

object MediaStreamDetector {
    fun inferMimeType(url: String): String? {
        val normalized = url.lowercase(Locale.ROOT)
        return when {
            // Order matters: HLS is checked first, so ".../video.mp4?list=playlist" yields HLS.
            // The markers can match anywhere in the URL, including the host or query.
            normalized.contains(".m3u8") || normalized.contains("mpegurl") || normalized.contains("playlist") -> "application/x-mpegURL"
            normalized.contains(".mpd") -> "application/dash+xml"
            normalized.contains(".mp4") -> "video/mp4"
            else -> null
        }
    }

    fun isDownloadableMediaUrl(url: String): Boolean {
        if (url.isBlank() || url.startsWith("blob:")) return false
        // Subtitle files are excluded here because isSubtitleDownloadUrl handles them.
        if (url.contains(".vtt", ignoreCase = true) || url.contains(".srt", ignoreCase = true)) return false
        // A case-insensitive match of any ad marker rejects the URL, even if it also names a media
        // file.
        if (listOf("doubleclick", "googlesyndication", "popads", "popunder", "/ads/", "preroll", "vast.", "adservice")
                .any { url.contains(it, ignoreCase = true) }
        ) return false
        return inferMimeType(url) != null
    }

    fun isSubtitleDownloadUrl(url: String): Boolean {
        if (url.isBlank() || url.startsWith("blob:")) return false
        val normalized = url.lowercase(Locale.ROOT)
        // A ".zip" only counts when "sub" or "caption" also appears somewhere in the URL.
        return normalized.contains(".srt")
            || normalized.contains(".vtt")
            || normalized.contains(".ass")
            || normalized.contains(".ssa")
            || normalized.contains(".ttml")
            || normalized.contains(".sub")
            || (normalized.contains(".zip") && (normalized.contains("sub") || normalized.contains("caption")))
    }
}
