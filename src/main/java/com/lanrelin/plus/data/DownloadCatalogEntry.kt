/*
 * Holds one immutable record of a downloadable item: its page, the media URL, MIME type and
 * headers once resolved, and flags for resolving, saving and preview.
 */
package com.lanrelin.plus.data

internal data class DownloadCatalogEntry(
    val id: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String?,
    val mediaType: DownloadMediaType,
    val pageUrl: String,
    val resolvedUrl: String? = null,
    val mimeType: String? = null,
    val requestHeaders: Map<String, String> = emptyMap(),
    val errorMessage: String? = null,
    val resolving: Boolean = true,
    val createdAtMs: Long = System.currentTimeMillis(),
    val attachedSubtitlePath: String? = null,
    val isSavedToDevice: Boolean = false,
    val exportedSizeBytes: Long = 0L,
    val isSecretPreview: Boolean = false
)
