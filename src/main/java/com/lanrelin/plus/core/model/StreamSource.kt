/*
 * Describes one playable stream: its URL, display labels, format flags for HLS (m3u8) or DASH,
 * request headers and optional DRM settings.
 */
package com.lanrelin.plus.core.model

data class StreamSource(
    val url: String,
    val serverName: String = "Server",
    val resolutionLabel: String = "Auto",
    val quality: String = "Auto",
    val isM3u8: Boolean = false,
    val isDash: Boolean = false,
    val headers: Map<String, String> = emptyMap(),
    val drmConfig: DrmConfig? = null
)
