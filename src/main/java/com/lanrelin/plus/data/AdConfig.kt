/*
 * Ad configuration from the ads endpoint, which AdManager also stores as JSON.
 */
package com.lanrelin.plus.data

data class AdConfig(
    val enabled: Boolean = true,
    val version: String = "1.0.0",
    val updated_at: String = "",
    val ad_links: List<String> = emptyList(),
    val settings: AdSettings? = null
)
