package com.lanrelin.plus.browser.download

/** What a download URL serves once its redirects are followed: see [DownloadInspector.inspect]. */
data class DownloadInspection(
    val finalUrl: String,
    val contentDisposition: String?,
    val contentType: String?,
    val contentLength: Long,
    val signatureMimeType: String? = null,
)
