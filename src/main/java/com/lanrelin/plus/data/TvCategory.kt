package com.lanrelin.plus.data

/**
 * An entry of iptv-org's categories.json.
 */
data class TvCategory(
    val id: String,
    val name: String,
)
