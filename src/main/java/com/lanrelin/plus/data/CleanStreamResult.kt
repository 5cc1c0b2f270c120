/*
 * Holds a media URL with optional MIME type, headers, subtitles and download id, defaulting to
 * null or empty.
 */
package com.lanrelin.plus.data

data class CleanStreamResult(
    val mediaUrl: String,
    val mimeType: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val subtitles: List<String> = emptyList(),
    val downloadId: String? = null
)
