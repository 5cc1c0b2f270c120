/*
 * Jumps the pager, with no animation, straight to the page after the given one.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(pagerState: PagerState, page: Int) = pagerState.scrollToPage(page + 1)
