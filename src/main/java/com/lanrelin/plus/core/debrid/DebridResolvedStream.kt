/*
 * Holds one playable stream URL, its filename, quality and provider.
 */
package com.lanrelin.plus.core.debrid

data class DebridResolvedStream(
    val url: String,
    val filename: String,
    val quality: String = "1080p",
    val providerName: String
)
