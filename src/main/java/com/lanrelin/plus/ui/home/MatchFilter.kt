/*
 * Defines four match filters, each carrying a fixed display label.
 */
package com.lanrelin.plus.ui.home

enum class MatchFilter(val label: String) {
    ALL("All Matches"),
    LIVE("Live Now"),
    UPCOMING("Upcoming"),
    RESULTS("Results")
}
