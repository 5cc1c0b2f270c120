/*
 * Shows the user's custom websites as a searchable, sortable list with a dialog for adding a new
 * address. Screen state lives in remembered Compose state, while the website, pinned, visit-count
 * and last-visited data are read from UserDataStore on every recomposition. The visible list is
 * rebuilt from that data by filtering, then sorting, then optionally moving pinned entries first.
 * Visiting, adding and removing are not done here but handed to the caller's callbacks.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.UserDataStore

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun CustomWebsitesScreen(
    onBack: () -> Unit,
    onVisit: (String) -> Unit,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit
) {
    // Text typed in the search field; it filters the list and also switches off pinned-first
    // ordering when not blank.
    var searchQuery by remember { mutableStateOf("") }
    var isAdding by remember { mutableStateOf(false) }
    var newUrl by remember { mutableStateOf("") }
    // DEFAULT keeps the stored order, which is the only mode where pinned entries are moved to the
    // top.
    var sortMode by remember { mutableStateOf(CustomWebsiteSortMode.DEFAULT) }
    var showSortMenu by remember { mutableStateOf(false) }

    // Plain copies of the stored lists
    val websitesSnapshot = UserDataStore.customWebsites.toList()
    val pinnedSnapshot = UserDataStore.pinnedWebsites.toList()

    // The keys are fresh copies compared by list equality, so the block reruns when the stored
    // contents, the pinned set, the query or the sort mode change.
    val allWebsites = remember(websitesSnapshot, pinnedSnapshot, searchQuery, sortMode) {
        // A blank query keeps every entry, because every string contains the empty string.
        var list = websitesSnapshot.filter { it.contains(searchQuery, ignoreCase = true) }

        when (sortMode) {
            // Comparing lowercased strings puts "apple.com" and "Apple.com" next to each other
            // instead of splitting them by case.
            CustomWebsiteSortMode.A_Z -> list = list.sortedBy { it.lowercase() }
            // Counts are looked up by the domain from extractDomain, so two URLs on one domain
            // share a count; a domain with no count sorts as 0, and ties keep stored order since
            // the sort is stable.
            CustomWebsiteSortMode.MOST_VISITED -> list = list.sortedByDescending { url ->
                UserDataStore.extractDomain(url).let { UserDataStore.websiteVisitCounts[it] ?: 0 }
            }
            // Same as above with last-visited times; a never-visited domain gets 0L and falls to
            // the end.
            CustomWebsiteSortMode.MOST_RECENT -> list = list.sortedByDescending { url ->
                UserDataStore.extractDomain(url).let { UserDataStore.websiteLastVisited[it] ?: 0L }
            }
            CustomWebsiteSortMode.DEFAULT -> {}
        }
        
        // Pinned websites come first when the list is neither sorted nor filtered
        if (sortMode == CustomWebsiteSortMode.DEFAULT && searchQuery.isBlank()) {
            // Each half keeps its relative order, so stored [a, b, c] with pinned [c] becomes [c,
            // a, b].
            list = list.filter { pinnedSnapshot.contains(it) } + list.filter { !pinnedSnapshot.contains(it) }
        }
        list
    }

    var draggingIndex by remember { mutableStateOf<Int?>(null) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {}
                },
                actions = {
                    Box {
                        IconButton(onClick = { showSortMenu = true }) {}
                        DropdownMenu(expanded = showSortMenu, onDismissRequest = { showSortMenu = false }) {
                            // Each menu item sets its mode and closes the menu; the check icon
                            // shows on whichever item matches the current mode.
                            DropdownMenuItem(
                                text = {},
                                onClick = { sortMode = CustomWebsiteSortMode.DEFAULT; showSortMenu = false },
                                trailingIcon = { if (sortMode == CustomWebsiteSortMode.DEFAULT) Icon(Icons.Default.Check, null) }
                            )
                            DropdownMenuItem(
                                text = {},
                                onClick = { sortMode = CustomWebsiteSortMode.A_Z; showSortMenu = false },
                                trailingIcon = { if (sortMode == CustomWebsiteSortMode.A_Z) Icon(Icons.Default.Check, null) }
                            )
                            DropdownMenuItem(
                                text = {},
                                onClick = { sortMode = CustomWebsiteSortMode.MOST_VISITED; showSortMenu = false },
                                trailingIcon = { if (sortMode == CustomWebsiteSortMode.MOST_VISITED) Icon(Icons.Default.Check, null) }
                            )
                            DropdownMenuItem(
                                text = {},
                                onClick = { sortMode = CustomWebsiteSortMode.MOST_RECENT; showSortMenu = false },
                                trailingIcon = { if (sortMode == CustomWebsiteSortMode.MOST_RECENT) Icon(Icons.Default.Check, null) }
                            )
                        }
                    }
                    IconButton(onClick = { isAdding = true }) {}
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = {},
                leadingIcon = {},
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            // The same message appears whether nothing is stored or the query matches nothing.
            if (allWebsites.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No websites found", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by URL lets Compose follow an item when sorting or filtering moves it
                    // to a new index.
                    itemsIndexed(allWebsites, key = { _, url -> url }) { index, url ->
                        CustomWebsiteItem(index, url, allWebsites, draggingIndex, dragOffsetY, onVisit, onRemove)
                    }
                }
            }
        }
    }

    if (isAdding) {
        // Confirm is disabled while the field is blank and clears the field after calling onAdd;
        // dismissing leaves the typed text in place for the next time the dialog opens.
        AlertDialog(
            onDismissRequest = { isAdding = false },
            title = {},
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Enter the web address or URL you want to browse within LanreLin Browser.")
                    OutlinedTextField(
                        value = newUrl,
                        onValueChange = { newUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = {},
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                Button(onClick = { onAdd(newUrl); newUrl = ""; isAdding = false }, enabled = newUrl.isNotBlank()) {}
            },
            dismissButton = {
                TextButton(onClick = { isAdding = false }) {}
            }
        )
    }
}
