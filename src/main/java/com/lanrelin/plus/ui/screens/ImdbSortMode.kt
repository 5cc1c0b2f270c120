package com.lanrelin.plus.ui.screens

/**
 * Sort choices of ImdbBrowseScreen.
 */
internal enum class ImdbSortMode {
    DEFAULT,
    RATING,
    YEAR,
    TITLE
}
