/*
 * Holds the immutable output of a resolve call. The sniffed lists default to empty and jsResult to
 * null; the other fields must always be supplied.
 */
package com.lanrelin.plus.core.browser

data class BrowserResolveResult(
    val finalUrl: String,
    val html: String,
    val cookies: Map<String, String>,
    val cookieString: String,
    val userAgent: String,
    val sniffedUrls: List<String> = emptyList(),
    val jsResult: String? = null,
    val sniffedMedia: List<SniffedMediaResource> = emptyList(),
    val sniffedSubtitles: List<SniffedSubtitleResource> = emptyList()
)
