/*
 * Jumps the pager without animation to the page after the given index.
 */
package com.lanrelin.plus.ui.clips

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(pagerState: PagerState, currentPage: Int) {
    pagerState.scrollToPage(currentPage + 1)
}
