/*
 * One watch-history entry; every field has a default, so it can be built without arguments.
 */
package com.lanrelin.plus.data

data class HistoryItem(
    val media_id: String = "",
    val media_type: String = "",
    val season: Int? = null,
    val episode: Int? = null,
    val progress: Int = 0,
    val watched_at: String = ""
)
