/*
 * Lists collections. The featured list comes from MainUiState until the user types a query; after
 * that, search results are held in local state. The query keys a LaunchedEffect that clears the
 * old results, waits, and then asks the view model. A single `searching` flag then chooses the
 * list, the section header, and what the footer shows for loading or empty states. Each row opens
 * its collection through CollectionOpenClick.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.CollectionSummary
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.loadFeaturedCollections
import com.lanrelin.plus.viewmodel.searchCollections
import kotlinx.coroutines.delay

/** Featured collections, or the ones matching what is typed in the search field. */
@Composable
fun CollectionBrowseScreen(viewModel: MainViewModel, uiState: MainUiState) {
    // Runs once when the screen enters composition. The featured list and its loading flag arrive
    // through uiState, not as a return value.
    LaunchedEffect(Unit) { viewModel.loadFeaturedCollections() }
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<CollectionSummary>?>(null) }
    // The effect is keyed on the text, so each keystroke cancels the previous run while it is
    // still in its delay. Only text left unchanged for 400 ms reaches the search. For example,
    // typing "star" quickly runs one search for "star", not four.
    LaunchedEffect(query.value) {
        // Resetting to null first makes the footer show a spinner while the search waits, instead
        // of results for the old text.
        results.value = null
        // The blank check uses the raw text but the request uses the trimmed text, so "  dune "
        // searches for "dune".
        if (query.value.isNotBlank()) { delay(400); results.value = viewModel.searchCollections(query.value.trim()) }
    }
    val searching = query.value.isNotBlank()
    // While a search is pending, results is null and orEmpty gives an empty list, so no rows show
    // until it returns.
    val shown = if (searching) results.value.orEmpty() else uiState.featuredCollections
    val onText = MaterialTheme.colorScheme.onBackground
    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = onText) }
                Text("Collections", style = MaterialTheme.typography.titleLarge, color = onText)
            }
            OutlinedTextField(
                value = query.value, onValueChange = { query.value = it }, singleLine = true,
                label = { Text("Search collections") }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            )
            Text(if (searching) "Results" else "Featured", Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), style = MaterialTheme.typography.titleMedium, color = onText)
        }
        // Rows are keyed by collection id so that each row keeps its state when the list changes.
        // LazyColumn throws if two items in one list share a key.
        items(shown, key = { it.id }) { c -> CollectionRow(c, CollectionOpenClick(viewModel, c)) }
        item {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                when {
                    // What counts as loading depends on the mode: a search is pending while
                    // results is null, and the featured list is loading while isLoadingCollections
                    // is set. The empty message is checked only when neither is true.
                    if (searching) results.value == null else uiState.isLoadingCollections -> CircularProgressIndicator()
                    shown.isEmpty() -> Text(if (searching) "No collections found." else "No collections yet.", color = onText)
                }
            }
        }
    }
}

/**
 * One row: a fixed 70×105dp poster slot, then the name, an optional badge and at most three lines
 * of overview. The surfaceVariant background fills the slot when there is no image to draw.
 */
@Composable
private fun CollectionRow(collection: CollectionSummary, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        AsyncImage(
            model = collection.posterUrl, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(70.dp, 105.dp).background(MaterialTheme.colorScheme.surfaceVariant)
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(collection.name, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
            // The badge shows only for collections flagged isLanreLin.
            if (collection.isLanreLin) Text("LanreLin+ collection", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            collection.overview?.let { Text(it, maxLines = 3, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
