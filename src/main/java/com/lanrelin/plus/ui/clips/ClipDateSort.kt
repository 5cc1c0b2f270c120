/*
 * Three date-ordering options for clips, each paired with a label string.
 */
package com.lanrelin.plus.ui.clips

enum class ClipDateSort(val label: String) {
    ALL_TIME("All Time"),
    LATEST("Latest"),
    OLDEST("Oldest")
}
