/*
 * Jumps the grid, without animation, to the first item at zero offset.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun scrollGridToStart(gridState: LazyGridState) {
    gridState.scrollToItem(0, 0)
}
