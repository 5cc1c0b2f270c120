/*
 * Holds one custom source parsed from the backend response, with sortOrder set to its position
 * there.
 */
package com.lanrelin.plus.data

data class CustomSource(
    val id: Int,
    val label: String,
    val url: String,
    val urlCandidates: List<String> = emptyList(),
    val streamType: String = "embed",
    val quality: String? = null,
    val language: String? = null,
    val sortOrder: Int = 0
)
