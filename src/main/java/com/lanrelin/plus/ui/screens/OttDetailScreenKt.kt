package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.OttProvider
import kotlinx.coroutines.delay

private fun LazyListScope.noContentItem(provider: OttProvider) {
    item {
        Box(
            modifier = Modifier.fillMaxWidth().height(200.dp).padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "This content is unavailable on ${provider.name}",
                color = Color.White, textAlign = TextAlign.Center
            )
        }
    }
}

private fun LazyListScope.searchResultsHeader(providerColor: Color) {
    item {
        ottSectionHeader("Search Results", providerColor)
    }
}

private fun LazyListScope.heroRow(
    heroItems: List<com.lanrelin.plus.data.TmdbMovie>,
    reducedMotion: Boolean,
    isTv: Boolean,
    providerColor: Color,
    onMovieClick: (com.lanrelin.plus.data.TmdbMovie) -> Unit,
    onPlayClick: (com.lanrelin.plus.data.TmdbMovie) -> Unit,
    onToggleSave: (com.lanrelin.plus.data.TmdbMovie) -> Unit,
    savedIds: Set<String>
) {
    item {
        val pagerState = rememberPagerState(pageCount = { heroItems.size })
        // Keyed on reducedMotion, so switching it cancels or restarts the auto-advance.
        androidx.compose.runtime.LaunchedEffect(pagerState, reducedMotion) {
            // Auto-advance the hero carousel unless reduced motion is requested
            if (reducedMotion || heroItems.size <= 1) return@LaunchedEffect
            // The loop runs until the effect is cancelled, when this item leaves composition or a
            // key changes. The size guard above keeps the modulo below from dividing by zero.
            while (true) {
                delay(5000)
                // The modulo wraps the last page back to the first; with 3 items, page 2 advances
                // to (2 + 1) % 3 = 0.
                pagerState.animateScrollToPage((pagerState.currentPage + 1) % heroItems.size)
            }
        }

        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().height(if (isTv) 450.dp else 360.dp)
            ) { page ->
                val m = heroItems[page]
                // Keyed on the callback and movie so the same lambda instance is reused across
                // recompositions of this page.
                val onClick = androidx.compose.runtime.remember(onMovieClick, m) { { onMovieClick(m) } }
                OttHeroItem(
                    movie = m, providerColor = providerColor, onClick = onClick,
                    onPlayClick = onPlayClick, onToggleSave = onToggleSave,
                    saved = m.watchlistKey in savedIds, isTv = isTv
                )
            }
        }
    }
}
