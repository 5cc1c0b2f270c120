/*
 * Enumerates four sort orders for custom websites; no behavior is attached here.
 */
package com.lanrelin.plus.ui.screens

enum class CustomWebsiteSortMode {
    DEFAULT,
    A_Z,
    MOST_VISITED,
    MOST_RECENT
}
