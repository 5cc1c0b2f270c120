/*
 * Five sort choices mixing date ordering and content type, each with a label.
 */
package com.lanrelin.plus.ui.clips

enum class ClipSortBy(val label: String) {
    RANDOM("Random"),
    LATEST("Latest"),
    OLDEST("Oldest"),
    TV_SERIES("TV Series"),
    MOVIES("Movies")
}
