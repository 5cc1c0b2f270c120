/*
 * Holds one resolved download choice: quality, title, stream URL with optional request headers,
 * and size in bytes plus display label.
 */
package com.lanrelin.plus.data

data class ResolvedDownloadOption(
    val qualityLabel: String,
    val title: String,
    val streamUrl: String,
    val sizeBytes: Long,
    val sizeLabel: String,
    val isSingleSource: Boolean = false,
    val headers: Map<String, String> = emptyMap()
)
