/*
 * Browse screens for genre, year, network and studio: each wraps one shared paging grid and
 * differs only in its title and the arguments it passes to loadBrowseGrid. The grid calls
 * load(true) when its title changes and load(false) when its last poster shows, and draws
 * uiState.homeBrowse only while that state's title matches its own, so results of another browse
 * never appear under this header. Studio id 0 shows a searchable studio list whose taps navigate
 * to this same screen with the chosen studio's id.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.CompanyRepository
import com.lanrelin.plus.ui.components.SharedUiLambdas
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.loadBrowseGrid
import kotlinx.coroutines.launch

/**
 * The genre name serves both as the header and as the title that ties homeBrowse to this screen;
 * the genre id is the filter, with year left null.
 */
@Composable
fun SortByGenreScreen(viewModel: MainViewModel, uiState: MainUiState, screen: Screen.SortByGenre) =
    BrowseGrid(viewModel, uiState, screen.name) { reset -> viewModel.loadBrowseGrid(screen.name, screen.id, null, reset) }

/**
 * The year is both the title, as text, and the filter: 2019 gives the title "2019" and a call with
 * no genre id.
 */
@Composable
fun SortByYearScreen(viewModel: MainViewModel, uiState: MainUiState, screen: Screen.SortByYear) =
    BrowseGrid(viewModel, uiState, screen.year.toString()) { reset -> viewModel.loadBrowseGrid(screen.year.toString(), null, screen.year, reset) }

@Composable
fun NetworkBrowseScreen(viewModel: MainViewModel, uiState: MainUiState, screen: Screen.NetworkBrowse) =
    BrowseGrid(viewModel, uiState, screen.networkName) { reset -> viewModel.loadBrowseGrid(screen.networkName, null, null, reset, networkId = screen.networkId) }

// Studio 0 (the drawer's entry) is the list of studios to pick from.
@Composable
fun StudioBrowseScreen(viewModel: MainViewModel, uiState: MainUiState, screen: Screen.StudioBrowse) =
    if (screen.studioId == 0) StudioList(viewModel)
    else BrowseGrid(viewModel, uiState, screen.studioName) { reset -> viewModel.loadBrowseGrid(screen.studioName, null, null, reset, companyId = screen.studioId) }

/** CompanyRepository's studios (the popular ones plus those it has found on TMDB, cached), narrowed by the search field. */
@Composable
private fun StudioList(viewModel: MainViewModel) {
    // The application context is handed to the repository rather than the activity.
    val context = LocalContext.current.applicationContext
    // The scan runs in the view model's scope: cut off by leaving the screen, it would stay marked as running.
    LaunchedEffect(Unit) {
        // init is called before the scan is launched; both run once each time the list enters
        // composition.
        CompanyRepository.init(context)
        viewModel.viewModelScope.launch { CompanyRepository.discoverCompanies(context) }
    }
    // Follows the repository's flow, so studios found by the scan appear while the screen is open.
    val companies by CompanyRepository.companies.collectAsState()
    var query by remember { mutableStateOf("") }
    val parts = SharedUiLambdas
    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentPadding = PaddingValues(12.dp)) {
        // Header and search field share one item, so they scroll away with the list.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                Text("Studios", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            }
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = parts.studioSearchPlaceholder,
                leadingIcon = parts.studioSearchIcon, singleLine = true)
        }
        // Case-insensitive substring match on the trimmed query, so a blank query keeps every
        // studio; keyed by id, so ids must be unique in the list. A tap opens StudioBrowse with
        // that studio's id, which the branch above turns into a grid unless the id is 0.
        items(companies.filter { it.name.contains(query.trim(), ignoreCase = true) }, key = { it.id }) { company ->
            ListItem(
                headlineContent = { Text(company.name) },
                modifier = Modifier.clickable { viewModel.navigateTo(Screen.StudioBrowse(company.id, company.name)) },
                supportingContent = company.originCountry?.let { { Text(it) } },
                leadingContent = parts.companyIcon
            )
        }
    }
}

/** A poster grid that asks for the next page when its last row shows, until a page comes back empty. */
@Composable
private fun BrowseGrid(viewModel: MainViewModel, uiState: MainUiState, title: String, load: (Boolean) -> Unit) {
    // Keyed on title: a new browse reloads from the first page, while recomposing with the same
    // title does not.
    LaunchedEffect(title) { load(true) }
    val state = uiState.homeBrowse
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            }
        }
        // homeBrowse is shared by every browse screen, so until its title matches this one only
        // the header row is drawn.
        if (state.title == title) {
            itemsIndexed(state.movies, key = { _, m -> m.watchlistKey }) { index, movie ->
                if (index == state.movies.lastIndex && !state.endReached) LaunchedEffect(state.movies.size) { load(false) }
                GridPoster(movie) { viewModel.navigateTo(Screen.Details(movie)) }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    // Loading wins over an error, and the empty message shows only when the end
                    // was reached with no movies; otherwise the footer stays blank.
                    when {
                        state.isLoading -> CircularProgressIndicator()
                        state.errorMessage != null -> Text(state.errorMessage, color = MaterialTheme.colorScheme.error)
                        state.endReached && state.movies.isEmpty() -> Text("Nothing here yet.", color = MaterialTheme.colorScheme.onBackground)
                    }
                }
            }
        }
    }
}
