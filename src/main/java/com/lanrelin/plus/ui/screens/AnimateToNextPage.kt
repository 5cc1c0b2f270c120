/*
 * Animates the pager to the page after the given one, suspending until done.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.pager.PagerState

suspend fun animateToNextPage(pagerState: PagerState, page: Int) = pagerState.animateScrollToPage(page + 1)
