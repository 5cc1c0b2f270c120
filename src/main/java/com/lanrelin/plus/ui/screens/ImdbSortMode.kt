package com.lanrelin.plus.ui.screens

/**
 * Private, so it is usable only within this file.
 */
private enum class ImdbSortMode {
    DEFAULT,
    RATING,
    YEAR,
    TITLE
}
