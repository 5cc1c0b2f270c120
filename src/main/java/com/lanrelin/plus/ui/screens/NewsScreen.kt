/*
 * Shows sports news from a NewsViewModel by switching on its NewsUiState. Loading shows a spinner,
 * Empty a message, Error the error text with a Retry button that calls loadNews again, and Success
 * the list. The top bar comes from SportsTopBar with the shared title and back icon. Each row is
 * built by NewsTabListItem, and a tap opens the story through openSportsWebView titled "Sports
 * News".
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrelin.plus.ui.detail.NewsTabListItem
import com.lanrelin.plus.ui.news.NewsUiState
import com.lanrelin.plus.ui.news.NewsViewModel
import com.lanrelin.plus.ui.news.backIcon
import com.lanrelin.plus.ui.news.sportsNewsTitle
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.openSportsWebView

/** Sports news; a tap opens the story in the in-app web view. */
@Composable
fun NewsScreen(viewModel: MainViewModel) {
    // Scoped by viewModel() to the current ViewModelStoreOwner. Within this file, loadNews is
    // called only from Retry.
    val news: NewsViewModel = viewModel()
    val state by news.uiState.collectAsState()

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SportsTopBar(viewModel, sportsNewsTitle, backIcon)
        // Binding the state to s lets the Error and Success branches read their smart-cast fields.
        when (val s = state) {
            NewsUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            NewsUiState.Empty -> SportsMessage("No news right now")
            is NewsUiState.Error -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(s.message, color = Color.White)
                Button(onClick = { news.loadNews() }) { Text("Retry") }
            }
            is NewsUiState.Success -> {
                // The row builder is made once per Success state and called per index as
                // item(this, i). It takes the same s.news list whose size sizes the column.
                val item = NewsTabListItem(s.news, { viewModel.openSportsWebView(it, "Sports News") }, MaterialTheme.colorScheme.primary)
                LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(s.news.size) { i -> item(this, i) }
                }
            }
        }
    }
}
