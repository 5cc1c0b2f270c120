package com.lanrelin.plus.data

/**
 * An entry of iptv-org's countries.json.
 */
data class TvCountry(
    val code: String,
    val name: String,
)
