/*
 * Lists the services from ottProviders as tinted rows, each of which opens that service's detail
 * screen through the view model. OttDetailRoute connects ottDetailScreen to the view model:
 * refresh and load-more fetch the provider's content again, a movie opens its Details screen, and
 * a genre opens the by-genre screen. Reduced motion and the TV layout come from the UI state.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.OttProvider
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.loadMoreFromOtt
import com.lanrelin.plus.viewmodel.loadOttContent
import com.lanrelin.plus.viewmodel.openOttDetail
import com.lanrelin.plus.viewmodel.ottProviders
import com.lanrelin.plus.viewmodel.searchOtt

/** The streaming services; one opens its catalogue. */
@Composable
fun OttScreen(viewModel: MainViewModel) {
    // A lazy list: the title is its first item, then one row per provider.
    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        item { Text("Streaming", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground) }
        items(ottProviders) { provider ->
            val color = runCatching { Color(android.graphics.Color.parseColor(provider.color)) }.getOrDefault(MaterialTheme.colorScheme.primary)
            // provider.color is parsed by Android's colour parser, which throws on text it can't
            // read; runCatching then falls back to the theme's primary colour. Clipping comes
            // before the 25% tint so the tint follows the rounded corners, and padding comes after
            // clickable so the whole tinted area takes the tap.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(10.dp))
                    .background(color.copy(alpha = 0.25f)).clickable { viewModel.openOttDetail(provider) }.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The full-strength colour sits behind the icon, so it shows whenever no icon
                // image is drawn.
                AsyncImage(model = provider.iconUrl, contentDescription = null, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(color))
                Text(provider.name, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Each callback turns into a view model call for this provider; a genre section without a genreId
 * does nothing when tapped.
 */
@Composable
fun OttDetailRoute(viewModel: MainViewModel, uiState: MainUiState, provider: OttProvider) = ottDetailScreen(
    provider = provider,
    uiState = uiState,
    onRefresh = { viewModel.loadOttContent(provider) },
    onBack = { viewModel.goBack() },
    onMovieClick = { viewModel.navigateTo(Screen.Details(it)) },
    onGenreClick = { section -> section.genreId?.let { viewModel.navigateTo(Screen.SortByGenre(it, section.title)) } },
    onSearchChange = { viewModel.searchOtt(it) },
    onLoadMore = { viewModel.loadMoreFromOtt(provider) },
    reducedMotion = uiState.reducedMotion,
    isTv = uiState.isTv
)
