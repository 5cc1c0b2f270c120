package com.lanrelin.plus.data

/**
 * An entry of iptv-org's languages.json.
 */
data class TvLanguage(
    val code: String,
    val name: String,
)
