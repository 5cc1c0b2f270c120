/*
 * Animates the pager to the page after the given page index.
 */
package com.lanrelin.plus.ui.clips

import androidx.compose.foundation.pager.PagerState

suspend fun animateToNextPage(pagerState: PagerState, currentPage: Int) {
    pagerState.animateScrollToPage(currentPage + 1)
}
