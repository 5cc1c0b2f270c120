/*
 * Content-type filter choices, each paired with a human-readable label string.
 */
package com.lanrelin.plus.ui.clips

enum class ClipContentTypeFilter(val label: String) {
    RANDOM("Random"),
    MOVIES("Movies"),
    TV_SHOWS("TV Shows")
}
