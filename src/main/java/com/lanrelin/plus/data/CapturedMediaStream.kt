/*
 * Describes a captured media stream URL with its headers and page.
 */
package com.lanrelin.plus.data

data class CapturedMediaStream(
    val url: String,
    val mimeType: String?,
    val requestHeaders: Map<String, String> = emptyMap(),
    val pageUrl: String
)
