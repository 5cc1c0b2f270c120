/*
 * Holds a captured subtitle URL; language and name default to "Unknown" when not given.
 */
package com.lanrelin.plus.core.browser

data class SniffedSubtitleResource(
    val url: String,
    val lang: String = "Unknown",
    val name: String = "Unknown"
)
