package com.lanrelin.plus.data

class LanreLinDownloadManager private constructor() {
    companion object {
        private val mediaExtensions = listOf(".m3u8", ".mp4", ".mkv", ".webm", ".m4v", ".mpd", ".ts")
        private val subtitleExtensions = listOf(".srt", ".vtt", ".ass", ".ssa", ".sub", ".zip")

        private fun pathOf(url: String): String = url.substringBefore('#').substringBefore('?').lowercase()

        // A media file or playlist a player can stream or save: judged by the path's extension.
        fun isDownloadableMediaUrl(url: String): Boolean =
            url.startsWith("http") && mediaExtensions.any { pathOf(url).endsWith(it) }

        fun isSubtitleDownloadUrl(url: String): Boolean =
            url.startsWith("http") && subtitleExtensions.any { pathOf(url).endsWith(it) }

        fun inferMimeType(url: String): String? {
            val path = pathOf(url)
            return when {
                path.endsWith(".m3u8") -> "application/x-mpegURL"
                path.endsWith(".mpd") -> "application/dash+xml"
                path.endsWith(".mp4") || path.endsWith(".m4v") -> "video/mp4"
                path.endsWith(".webm") -> "video/webm"
                path.endsWith(".mkv") -> "video/x-matroska"
                path.endsWith(".ts") -> "video/mp2t"
                else -> null
            }
        }
    }
}
