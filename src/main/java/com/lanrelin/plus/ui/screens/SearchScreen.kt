/*
 * Renders search as one adaptive grid. Its first two rows span the full width and hold the query
 * bar and the mode chips. The typed text lives locally in query, while results and the searching
 * flag come from MainUiState. submit sends the text to the view model and records in submitted
 * whether a non-blank search was made. Below the chips, four cases are checked in order: a spinner
 * while searching, the stored history while the field is blank, a no-results line, or the results.
 * Anime and people results appear only in ALL mode or in their own mode.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.SearchMode
import com.lanrelin.plus.viewmodel.openActor
import com.lanrelin.plus.viewmodel.openAnimeDetails
import com.lanrelin.plus.viewmodel.search
import com.lanrelin.plus.viewmodel.setSearchMode

/** Search: a query field and the modes, the past searches while it is empty, then the titles, anime and people the mode shows. */
@Composable
fun SearchScreen(viewModel: MainViewModel, uiState: MainUiState) {
    // Seeded once from the stored query. remember ignores later changes to uiState.searchQuery, so
    // edits stay local until they are submitted.
    val query = remember { mutableStateOf(uiState.searchQuery) }
    // True when the screen opens with a stored non-blank query, so an earlier search that found
    // nothing still shows the no-results line.
    val submitted = remember { mutableStateOf(uiState.searchQuery.isNotBlank()) }
    // Until the repository flow emits, history is an empty list, so the blank-field case shows no
    // rows.
    val history by viewModel.repository.searchHistoryFlow().collectAsState(initial = emptyList())
    // Blank text also goes to viewModel.search. submitted then becomes false, which keeps the
    // no-results case from showing.
    val submit: (String) -> Unit = { viewModel.search(it); submitted.value = it.isNotBlank() }
    val mode = uiState.searchMode
    // takeIf yields null outside ALL and ANIME, and orEmpty turns that into an empty list. In
    // ACTOR mode, for example, anime is empty even when anime results exist.
    val anime = uiState.animeSearchResults.takeIf { mode == SearchMode.ALL || mode == SearchMode.ANIME }.orEmpty()
    val people = uiState.personSearchResults.takeIf { mode == SearchMode.ALL || mode == SearchMode.ACTOR }.orEmpty()
    // Adaptive(110.dp) fits as many columns of at least 110 dp as the width allows. Full-width
    // rows use maxLineSpan instead.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it; if (it.isBlank()) submit(it) },
                    placeholder = { Text("Search movies, shows, anime and actors") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit(query.value) }),
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = { submit(query.value) }) { Icon(Icons.Filled.Search, "Search") }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // zip pairs entries with labels by position and stops at the shorter list. The
                // labels must therefore follow the declaration order of SearchMode, and any entry
                // past the fifth would get no chip.
                SearchMode.entries.zip(listOf("All", "Movies", "TV", "Anime", "Actors")).forEach { (m, label) ->
                    FilterChip(selected = m == mode, onClick = ModeSelectAction(viewModel::setSearchMode, m), label = { Text(label) })
                }
            }
        }
        when {
            // Order matters here. The spinner wins over history even when the field is blank, and
            // history wins over the no-results line.
            uiState.isSearching -> item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            // Each history row builds a suggestion item from the past text. SuggestionClickAction
            // gets no-op lambdas for three of its actions, plus the query setter, submit and
            // submitted.
            query.value.isBlank() -> items(history, span = { GridItemSpan(maxLineSpan) }) { past ->
                val item = SearchSuggestionItem(title = past)
                Text(
                    past,
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.fillMaxWidth().clickable(
                        onClick = SuggestionClickAction(item, {}, {}, { _, _ -> }, { query.value = it }, submit, submitted)
                    ).padding(vertical = 10.dp)
                )
            }
            // anime and people are counted after the mode filter, while searchResults is not
            // filtered. So in ANIME mode with no movies, no anime and only people results, the
            // no-results line shows. The message quotes the stored query, trimmed.
            submitted.value && uiState.searchResults.isEmpty() && anime.isEmpty() && people.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) {
                Text("No results for \"${uiState.searchQuery.trim()}\"", color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.padding(16.dp))
            }
            else -> {
                // Keyed by watchlistKey so cells keep their state across updates. LazyVerticalGrid
                // throws on duplicate keys, so each result needs a distinct key.
                items(uiState.searchResults, key = { it.watchlistKey }) { movie ->
                    GridPoster(movie) { viewModel.navigateTo(Screen.Details(movie)) }
                }
                // All anime share one full-width row drawn by AnimeRow, not separate grid cells.
                if (anime.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { AnimeRow("Anime", anime) { viewModel.openAnimeDetails(it) } }
                // The "person_" prefix keeps person keys from clashing with movie keys in the same
                // grid.
                items(people, key = { "person_${it.id}" }, span = { GridItemSpan(maxLineSpan) }) { person ->
                    Text(
                        person.name,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.fillMaxWidth().clickable { viewModel.openActor(person.id, person.name) }.padding(vertical = 10.dp)
                    )
                }
            }
        }
    }
}
