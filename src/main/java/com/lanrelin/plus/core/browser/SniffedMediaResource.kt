/*
 * Carries a captured media URL with its request headers, optional MIME type and subtitle flag.
 */
package com.lanrelin.plus.core.browser

data class SniffedMediaResource(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val mimeType: String? = null,
    val isSubtitles: Boolean = false
)
