/*
 * Search response whose data list holds the matching anime entries, empty by default.
 */
package com.lanrelin.plus.data

data class JikanSearchResponse(
    val data: List<JikanAnime> = emptyList()
)
