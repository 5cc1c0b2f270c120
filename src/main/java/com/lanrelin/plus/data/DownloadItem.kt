/*
 * Describes one download for tracking: its media kind, status, byte progress, page and resolved
 * URLs, request headers and local flags.
 */
package com.lanrelin.plus.data

/**
 * Progress fields default to zero, so a new item reads as nothing downloaded yet, and createdAtMs
 * takes the wall-clock time when the item is built.
 */
data class DownloadItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String?,
    val mediaType: DownloadMediaType,
    val status: DownloadStatus,
    val downloadedBytes: Long = 0,
    val sizeBytes: Long = 0,
    val percentDownloaded: Float = 0f,
    val errorMessage: String? = null,
    val pageUrl: String,
    val resolvedUrl: String? = null,
    val mimeType: String? = null,
    val requestHeaders: Map<String, String> = emptyMap(),
    val createdAtMs: Long = System.currentTimeMillis(),
    val attachedSubtitlePath: String? = null,
    val isSavedToDevice: Boolean = false,
    val isSecretPreview: Boolean = false
)
