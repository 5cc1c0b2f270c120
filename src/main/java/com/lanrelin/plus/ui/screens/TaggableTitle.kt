/*
 * Holds a title's display data and derives a one-letter category prefix from its origin and type
 * flags.
 */
package com.lanrelin.plus.ui.screens

data class TaggableTitle(
    val id: Long,
    val title: String,
    val isTv: Boolean,
    val isJapaneseOrigin: Boolean,
    val posterPath: String?,
    val year: String?
) {
    val prefix: String
        get() = when {
            isJapaneseOrigin -> "A"
            isTv -> "T"
            else -> "M"
        }
}
