/*
 * Draws a titled horizontal row of resume cards, each with a poster, a progress bar and a title. A
 * tap runs a ContinueWatchingClick built from the item and two launchers. One launcher opens the
 * item through openHeroItem as a TMDB hero item, the other as an anime hero item, both on the
 * remembered coroutine scope. ContinueWatchingClick also receives the row's shared openingKey
 * state. A card whose key equals that state shows a spinner over its poster.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.ui.theme.CardBackground
import com.lanrelin.plus.viewmodel.ContinueWatchingItem
import com.lanrelin.plus.viewmodel.HomeHeroItem
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.openHeroItem
import kotlinx.coroutines.launch

/** The home row of movies, shows and anime the user stopped watching: a tap resumes each at its saved position. */
@Composable
internal fun ContinueWatchingRow(viewModel: MainViewModel, items: List<ContinueWatchingItem>) {
    val scope = rememberCoroutineScope()
    // One state serves the whole row and survives recomposition. It starts null, so no card shows
    // a spinner until a click sets a key.
    val openingKey = remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(vertical = 8.dp)) {
        Text("Continue Watching", Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cards are keyed by item.key, so each card keeps its state when the list changes
            // order. Keys must be unique in the list, because lazy layouts reject duplicate keys.
            items(items, key = { it.key }) { item ->
                val onClick = ContinueWatchingClick(
                    item,
                    { scope.launch { viewModel.openHeroItem(HomeHeroItem.Tmdb(it)) } },
                    { scope.launch { viewModel.openHeroItem(HomeHeroItem.Anime(it)) } },
                    openingKey
                )
                // The movie title wins when both are present. With neither a movie nor an anime,
                // the card shows an empty title.
                val title = item.movie?.displayTitle ?: item.anime?.displayTitle.orEmpty()
                Column(Modifier.width(110.dp).clickable(onClick = onClick)) {
                    Box(Modifier.size(110.dp, 160.dp).background(CardBackground), contentAlignment = Alignment.Center) {
                        // A movie poster path gets the TMDB w342 base prepended; otherwise the
                        // anime image is used. With neither, the box shows only its card
                        // background.
                        AsyncImage(
                            model = item.movie?.posterPath?.let { "https://image.tmdb.org/t/p/w342$it" } ?: item.anime?.image,
                            contentDescription = title,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(110.dp, 160.dp)
                        )
                        // Only the card whose key matches the opening key shows the spinner.
                        if (openingKey.value == item.key) CircularProgressIndicator()
                    }
                    // The progress is read inside a lambda, so the bar updates at draw time. It is
                    // a fraction where 1 fills the bar.
                    LinearProgressIndicator(progress = { item.progress }, modifier = Modifier.width(110.dp))
                    Text(title, style = MaterialTheme.typography.bodySmall, maxLines = 2, color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
    }
}
