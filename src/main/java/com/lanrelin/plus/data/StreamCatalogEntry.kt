/*
 * Records one stream catalog item: its page URL plus an optional resolved URL, MIME type, request
 * headers and error message. New entries default to resolving = true and isSecretPreview = true,
 * with createdAtMs taken at construction time.
 */
package com.lanrelin.plus.data

internal data class StreamCatalogEntry(
    val id: String,
    val title: String,
    val subtitle: String = "Stream Cache",
    val imageUrl: String? = null,
    val mediaType: DownloadMediaType = DownloadMediaType.MOVIE,
    val pageUrl: String,
    val resolvedUrl: String? = null,
    val mimeType: String? = null,
    val requestHeaders: Map<String, String> = emptyMap(),
    val errorMessage: String? = null,
    val resolving: Boolean = true,
    val createdAtMs: Long = System.currentTimeMillis(),
    val isSecretPreview: Boolean = true
)
