package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.LiveTvFilterMode
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.loadLiveTv
import com.lanrelin.plus.viewmodel.loadMoreLiveTv
import com.lanrelin.plus.viewmodel.openLiveTvChannel
import com.lanrelin.plus.viewmodel.setLiveTvFilters
import com.lanrelin.plus.viewmodel.toggleLiveTvFavorite

private val filterModeLabels = listOf(
    LiveTvFilterMode.ALL to "All", LiveTvFilterMode.LIVE_NOW to "Live now",
    LiveTvFilterMode.FAVORITES to "Favorites", LiveTvFilterMode.RECENT to "Recent"
)

/** The Live TV tab: search, filter chips (mode, category, country) and the channel list. */
@Composable
fun LiveTvScreen(viewModel: MainViewModel, uiState: MainUiState) {
    LaunchedEffect(Unit) { if (uiState.liveTvChannels.isEmpty()) viewModel.loadLiveTv() }
    val countries = listOf("Global") + uiState.liveTvChannels.mapNotNull { it.country }.distinct().sorted()
    val categories = listOf("All" to "All categories") + uiState.liveTvCategories.map { it.id to it.name }

    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        item {
            Text("Live TV", Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
            OutlinedTextField(
                value = uiState.liveTvSearchQuery,
                onValueChange = { viewModel.setLiveTvFilters(query = it) },
                label = { Text("Search channels") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            )
            ChipRow(filterModeLabels, uiState.liveTvFilterMode) { viewModel.setLiveTvFilters(mode = it) }
            ChipRow(categories, uiState.selectedLiveTvCategory) { viewModel.setLiveTvFilters(category = it) }
            ChipRow(countries.map { it to it }, uiState.selectedLiveTvCountry) { viewModel.setLiveTvFilters(country = it) }
        }
        if (uiState.isLoadingLiveTv && uiState.liveTvChannels.isEmpty()) {
            item { CircularProgressIndicator(Modifier.padding(32.dp)) }
        } else if (uiState.filteredLiveTvChannels.isEmpty()) {
            item {
                Text(
                    if (uiState.liveTvChannels.isEmpty()) "Channels could not be loaded." else "No channels match these filters.",
                    Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onBackground
                )
            }
        }
        items(uiState.pagedLiveTvChannels, key = { it.id }) { channel ->
            ChannelRow(
                channel, uiState, uiState.channelRenames[channel.id] ?: channel.title,
                onClick = { viewModel.openLiveTvChannel(channel.id) },
                onFavorite = { viewModel.toggleLiveTvFavorite(channel.id) }
            )
        }
        if (uiState.hasMoreLiveTv) {
            item { TextButton(onClick = { viewModel.loadMoreLiveTv() }, Modifier.padding(16.dp)) { Text("Load more") } }
        }
    }
}

@Composable
private fun <T> ChipRow(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    LazyRow(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(options) { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

@Composable
private fun ChannelRow(channel: TvChannel, uiState: MainUiState, title: String, onClick: () -> Unit, onFavorite: () -> Unit) {
    val favorite = channel.id in uiState.favoriteLiveTvIds
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
            val details = listOfNotNull(
                channel.category.joinToString { id -> uiState.liveTvCategories.firstOrNull { it.id == id }?.name ?: id }.ifEmpty { null },
                channel.country,
                uiState.tvRatings[channel.id]?.let { "★ %.1f".format(it) }
            )
            Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
        }
        if (channel.id in uiState.onlineChannelIds) Text("LIVE", color = Color(0xFFE53935), fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 8.dp))
        TextButton(onClick = onFavorite) { Text(if (favorite) "★ Saved" else "☆ Save") }
    }
}
