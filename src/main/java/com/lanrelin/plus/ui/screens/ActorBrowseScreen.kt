/*
 * Picks between one actor's detail page and a gallery of popular actors, based on whether a
 * positive person id is given. The gallery gets its list, loading flag and search query from a
 * PopularActorsViewModel and shows them in a grid. The top bar switches between a title and a
 * search field, and its back button closes the search before it leaves the screen. Edits in the
 * field go to viewModel.searchActors, and the result comes back through the searchQuery flow.
 * Tapping a name hands its id and name to onPersonSelected, and the caller decides what happens
 * next.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TmdbPerson
import com.lanrelin.plus.data.TmdbPersonDetails

/**
 * Only an id above zero opens the detail page. For example, personId = 42 goes to
 * ActorDisplayScreen, while null, 0 or -1 all fall through to the gallery.
 */
@Composable
fun actorBrowseScreen(
    personName: String,
    personId:   Int?                    = null,  // null -> show popular actors gallery
    serverDetails: TmdbPersonDetails?  = null,
    results:    List<TmdbMovie>        = emptyList(),
    isLoading:  Boolean                = false,
    onBack:     () -> Unit,
    onMovieClicked: (TmdbMovie) -> Unit,
    onSearchPeople: (String) -> Unit   = {},
    personSearchResults: List<TmdbPerson> = emptyList(),
    onPersonSelected: (Int, String) -> Unit = { _, _ -> },
    isTv:       Boolean               = false,
    drawerState: androidx.compose.material3.DrawerState? = null,
    scope:       kotlinx.coroutines.CoroutineScope?     = null,
    modifier: Modifier = Modifier
) {
    // If we have an actual actor id, show the direct details page
    // Otherwise, show the "Popular Actors" gallery to let user pick one
    if (personId != null && personId > 0) {
        // All the caller's data reaches this branch: serverDetails, results, isLoading and the
        // person-search callbacks.
        ActorDisplayScreen(
            personId = personId,
            personName = personName,
            serverDetails = serverDetails,
            results = results,
            isLoading = isLoading,
            onBack = onBack,
            onMovieClicked = onMovieClicked,
            onSearchPeople = onSearchPeople,
            personSearchResults = personSearchResults,
            onPersonSelected = onPersonSelected,
            isTv = isTv,
            drawerState = drawerState,
            scope = scope,
            modifier = modifier
        )
    } else {
        // The gallery gets only navigation and layout arguments. The caller's personName, results
        // and isLoading are dropped here, and the gallery uses the view model's own state instead.
        PopularActorsScreen(
            onBack = onBack,
            onPersonSelected = onPersonSelected,
            isTv = isTv,
            drawerState = drawerState,
            scope = scope,
            modifier = modifier
        )
    }
}

/**
 * Popular Actors / Stars Gallery screen.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PopularActorsScreen(
    onBack: () -> Unit,
    onPersonSelected: (Int, String) -> Unit,
    isTv: Boolean = false,
    drawerState: androidx.compose.material3.DrawerState? = null,
    scope: kotlinx.coroutines.CoroutineScope? = null,
    modifier: Modifier = Modifier
) {
    // ViewModel instantiation
    val viewModel: PopularActorsViewModel = androidx.lifecycle.viewmodel.compose.viewModel()

    // Collect states from StateFlows
    val actors by viewModel.actors.collectAsStateWithLifecycle()
    // This is the view model's loading flag, not the isLoading parameter of actorBrowseScreen.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    // The search field shows this value, so the query text lives in the view model, not in the
    // composable.
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    
    // Only the field's visibility is local state. It is kept across recompositions with remember,
    // but not saved across configuration changes.
    var showSearchInput by remember { mutableStateOf(false) }
    // The theme's primary color, read on each composition and used for the text cursor and the
    // loading spinner.
    val CineRed = androidx.compose.material3.MaterialTheme.colorScheme.primary

    Scaffold(
        modifier = modifier,
        topBar = {
            androidx.compose.material3.TopAppBar(
                title = {
                    if (!showSearchInput) {
                        // Title shown while search mode is off.
                        Text("Popular Stars", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    } else {
                        // The field is controlled. It always shows searchQuery, so a typed
                        // character appears only once the view model sends the new value back
                        // through its flow.
                        androidx.compose.material3.TextField(
                            value = searchQuery,
                            onValueChange = { viewModel.searchActors(it) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Search actors...", color = Color.Gray) },
                            singleLine = true,
                            colors = androidx.compose.material3.TextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                cursorColor = CineRed,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent
                            )
                        )
                    }
                },
                navigationIcon = {
                    androidx.compose.material3.IconButton(onClick = {
                        if (showSearchInput) {
                            // Back works in two steps. The first press hides the field and sends
                            // an empty query to the view model. Only a press with the field
                            // already hidden calls onBack.
                            showSearchInput = false
                            viewModel.searchActors("")
                        } else {
                            // Leaving the screen is left to the caller.
                            onBack()
                        }
                    }) {
                        androidx.compose.material3.Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                },
                actions = {
                    if (!showSearchInput) {
                        // The search icon only turns on search mode; nothing is sent to the view
                        // model until the user types.
                        androidx.compose.material3.IconButton(onClick = { showSearchInput = true }) {
                            androidx.compose.material3.Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = "Search People",
                                tint = Color.White
                            )
                        }
                    } else if (searchQuery.isNotEmpty()) {
                        // The clear button appears only while the field is open and the query is
                        // not empty. With an empty query the actions area stays blank.
                        androidx.compose.material3.IconButton(onClick = { viewModel.searchActors("") }) {
                            androidx.compose.material3.Icon(
                                imageVector = Icons.Default.Clear,
                                contentDescription = "Clear",
                                tint = Color.White
                            )
                        }
                    }
                },
                colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0C0C14)
                )
            )
        },
        containerColor = Color(0xFF0A0A10)
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // There are three cases. If loading and the list is empty, a spinner shows. If not
            // loading and the list is empty, a message shows. Otherwise the grid shows, even while
            // loading, so a refresh keeps the current names on screen instead of hiding them
            // behind the spinner.
            if (isLoading && actors.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    androidx.compose.material3.CircularProgressIndicator(color = CineRed)
                }
            } else if (!isLoading && actors.isEmpty()) {
                // This message also shows when a search returns no matches.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No actors found.", color = Color.Gray, fontSize = 15.sp)
                }
            } else {
                // TV apps get more items per row
                val columns = if (isTv == true) GridCells.Fixed(6) else GridCells.Fixed(3)

                // The grid takes its column count from the value above. For example, 20 actors on
                // a phone give 7 rows, six with 3 names and one with 2.
                androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
                    columns = columns,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(14.dp),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)
                ) {
                    // Items are keyed by person id, so ids must be unique within the list, because
                    // a lazy grid rejects duplicate keys. Each cell is just the name as clickable
                    // text, and it passes both the id and the name upward.
                    items(actors, key = { it.id }) { person ->
                        Text(
                            text = person.name,
                            color = Color.White,
                            modifier = Modifier.clickable { onPersonSelected(person.id, person.name) }
                        )
                    }
                }
            }
        }
    }
}
