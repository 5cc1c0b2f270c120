/*
 * Describes one award record; only awardName must be supplied, and status falls back to "Winner"
 * when omitted.
 */
package com.lanrelin.plus.data

data class WikidataAwardItem(
    val awardName: String,
    val year: String? = null,
    val workTitle: String? = null,
    val status: String = "Winner"
)
