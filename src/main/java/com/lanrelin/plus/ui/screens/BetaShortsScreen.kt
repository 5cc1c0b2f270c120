/*
 * Shows a given list of short dramas as a poster grid under a top bar. Both the system back
 * gesture and the arrow call goBack. A tap opens the drama's detail through openShortDramaDetail,
 * passing its source, id and language.
 */
package com.lanrelin.plus.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.openShortDramaDetail

/** All the custom ("Beta") short dramas, as "See all" on the Shorts home opens them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BetaShortsScreen(viewModel: MainViewModel, dramas: List<ShortDramaItem>) {
    // Routes the system back gesture through goBack, the same path as the arrow button.
    BackHandler { viewModel.goBack() }
    // Adaptive columns fit as many 110 dp cells as the width allows. A 390 dp screen minus 32 dp
    // of side padding, with 12 dp gaps, gives (358 + 12) / (110 + 12), which is three columns. The
    // top padding adds the bar's height so the first row starts below the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Beta") },
                navigationIcon = { IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
            )
        },
        containerColor = Color.Black
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(110.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = padding.calculateTopPadding() + 8.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Keys join source and id, so an id only has to be unique within its source; each
            // poster shows the chapter count with the "EP" label.
            items(dramas, key = { "${it.source}_${it.id}" }) { drama ->
                ShortDramaPosterItem(drama, drama.chapterCount, "EP") { viewModel.openShortDramaDetail(drama.source, drama.id, drama.language) }
            }
        }
    }
}
