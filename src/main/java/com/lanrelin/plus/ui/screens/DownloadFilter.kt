/*
 * Enumerates download filters, each carrying a display label string.
 */
package com.lanrelin.plus.ui.screens

enum class DownloadFilter(val label: String) {
    ALL("All"),
    MOVIES("Movies"),
    TV("TV"),
    ANIME("Anime"),
    CLIPS("Clips"),
    LOCAL("Local")
}
