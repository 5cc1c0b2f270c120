/*
 * Shows match highlight videos driven by VideosViewModel's uiState flow. A search from the
 * keyboard or the icon asks the view model to load results for the query. The flow then moves
 * between Loading, Empty, Error and Success, and the screen draws whichever it holds. In Success,
 * a footer asks for the next page while hasMore is true, and a tapped video's url opens in the
 * sports web view under its title.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrelin.plus.ui.videos.ComposableSingletonsVideosScreen
import com.lanrelin.plus.ui.videos.VideosUiState
import com.lanrelin.plus.ui.videos.VideosViewModel
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.openSportsWebView

/** Match highlights: a search, the list, and "Load more" while more may come; a tap plays one. */
@Composable
fun VideosScreen(viewModel: MainViewModel) {
    // viewModel() returns the instance kept by the nearest ViewModelStoreOwner, so results survive
    // recomposition and configuration changes.
    val videos: VideosViewModel = viewModel()
    val state by videos.uiState.collectAsState()
    // rememberSaveable keeps the typed query across configuration changes and process recreation,
    // which plain remember would lose.
    var query by rememberSaveable { mutableStateOf("") }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SportsTopBar(viewModel, ComposableSingletonsVideosScreen.titleLambda, ComposableSingletonsVideosScreen.backIconLambda)
        // Both the keyboard's Search action and the trailing icon ignore a blank query, so
        // whitespace alone never triggers a load.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Search highlights") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { if (query.isNotBlank()) videos.loadVideos(query) }),
            trailingIcon = { IconButton(onClick = { if (query.isNotBlank()) videos.loadVideos(query) }) { Icon(Icons.Default.Search, "Search") } },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
        )
        // Binding state to s lets the smart casts to Error and Success read their fields.
        when (val s = state) {
            VideosUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            VideosUiState.Empty -> SportsMessage("No videos found")
            is VideosUiState.Error -> SportsMessage(s.message)
            is VideosUiState.Success -> LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                items(s.videos) { v ->
                    VideoRow(v) { url -> viewModel.openSportsWebView(url, v.title) }
                }
                if (s.hasMore) item {
                    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        // While the next page loads, a spinner replaces the button, so the same
                        // page cannot be requested twice.
                        if (s.isLoadingMore) CircularProgressIndicator() else Button(onClick = { videos.loadMoreVideos() }) { Text("Load more") }
                    }
                }
            }
        }
    }
}
