/*
 * Shows the user's saved movies, anime, short dramas and live TV channels as one list, wrapping
 * each in a MyListItemData case, with folder chips above it that filter the list. Folders are
 * local: UserDataStore holds the custom folder names and a map from a movie's watchlistKey to its
 * folder, and every change to either is followed by saveSettings(). Only movies can be placed in
 * folders, so any chip other than All shows movies alone. Each row opens its detail screen through
 * a per-type click object and removes the item through the view model. The list is refreshed from
 * the view model on entry.
 */
package com.lanrelin.plus.ui.screens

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.ui.components.FolderSettingsDialog
import com.lanrelin.plus.ui.components.SaveToFolderDialog
import com.lanrelin.plus.ui.theme.CardBackground
import com.lanrelin.plus.ui.theme.LanreLinPurple
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.openAnimeDetails
import com.lanrelin.plus.viewmodel.openLiveTvChannel
import com.lanrelin.plus.viewmodel.openShortDramaDetail
import com.lanrelin.plus.viewmodel.refreshMyList
import com.lanrelin.plus.viewmodel.removeMyListItem

internal val Purple = LanreLinPurple
internal val CardBg = CardBackground

/**
 * Chip meaning "no filter". It and MAIN are always offered, and neither can be created as a custom
 * folder name.
 */
private const val ALL = "All"
/**
 * Folder for every movie with no assignment. Choosing it removes the assignment instead of storing
 * it.
 */
private const val MAIN = "Main Watchlist"

// My list: the saved titles, filtered by local folder, with folder management.
@Composable
fun LibraryScreen(viewModel: MainViewModel, uiState: MainUiState, onOpenDrawer: () -> Unit) {
    val icons = LibraryScreenLambdas
    // Selected chip name; plain remember, so it resets to All when the screen leaves composition.
    var folder by remember { mutableStateOf(ALL) }
    var showSettings by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    // The movie whose move-to-folder dialog is open; null when the dialog is closed.
    var moving by remember { mutableStateOf<MyListItemData.Movie?>(null) }
    LaunchedEffect(Unit) { viewModel.refreshMyList() }

    // The list is rebuilt on each recomposition in a fixed order: movies, then anime, short dramas
    // and live TV.
    val items: List<MyListItemData> = uiState.savedMovies.map { MyListItemData.Movie(it) } +
        uiState.savedAnime.map { MyListItemData.Anime(it) } +
        uiState.savedShortDramas.map { MyListItemData.ShortDrama(it) } +
        uiState.savedLiveTv.map { MyListItemData.LiveTv(it) }
    // Under Main Watchlist, a movie with no entry in folderAssignments matches through the ?: MAIN
    // default, and one assigned to "Horror" does not. Anime, dramas and channels match only under
    // All.
    val shown = items.filter {
        folder == ALL || (it is MyListItemData.Movie && (UserDataStore.folderAssignments[it.data.watchlistKey] ?: MAIN) == folder)
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenDrawer, content = icons.menuIcon)
            Text("My List", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            IconButton(onClick = { viewModel.openCollab() }, content = icons.collaborationsIcon)
            IconButton(onClick = { showSettings = true }, content = icons.folderSettingsIcon)
            IconButton(onClick = { showCreate = true }, content = icons.newFolderIcon)
            IconButton(onClick = { viewModel.navigateTo(Screen.Search) }, content = icons.searchIcon)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 12.dp)) {
            // Custom folders follow the two fixed chips, and only custom chips get a delete icon.
            items(listOf(ALL, MAIN) + UserDataStore.customFolders) { name ->
                FilterChip(
                    selected = folder == name,
                    onClick = { folder = name },
                    label = { Text(name) },
                    trailingIcon = if (name in UserDataStore.customFolders) {
                        {
                            // Deleting a folder removes its name and drops every assignment to it,
                            // so those movies fall back to Main Watchlist. It also clears the
                            // folder as the default, saves, and resets the selection to All if it
                            // was selected.
                            IconButton(onClick = {
                                UserDataStore.customFolders.remove(name)
                                UserDataStore.folderAssignments.entries.removeAll { it.value == name }
                                if (UserDataStore.defaultFolder == name) UserDataStore.defaultFolder = null
                                UserDataStore.saveSettings()
                                if (folder == name) folder = ALL
                            }, content = icons.deleteFolderIcon)
                        }
                    } else null
                )
            }
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The three skeleton rows appear only while loading with nothing saved at all. The
            // empty text instead depends on the filtered list, so an empty custom folder shows it
            // even when other items exist.
            if (uiState.isLoadingSaved && items.isEmpty()) {
                items(3, itemContent = icons.loadingSkeletonRow)
            } else if (shown.isEmpty()) {
                item { Text("Nothing saved here yet.", color = MaterialTheme.colorScheme.onBackground) }
            }
            // Rows are added after any placeholder; each row gets a callback that opens the move
            // dialog for that movie.
            items(shown) { item -> MyListRow(viewModel, item) { moving = it } }
        }
    }

    if (showSettings) FolderSettingsDialog(onDismiss = { showSettings = false })
    if (showCreate) CreateFolderDialog(onDismiss = { showCreate = false })
    // Choosing Main Watchlist removes the key, so the movie falls back to MAIN; any other target
    // is stored under the key. The dialog closes after saving.
    moving?.let { item ->
        SaveToFolderDialog(
            mediaTitle = item.data.displayTitle,
            onFolderSelected = { target ->
                if (target == MAIN) UserDataStore.folderAssignments.remove(item.data.watchlistKey)
                else UserDataStore.folderAssignments[item.data.watchlistKey] = target
                UserDataStore.saveSettings()
                moving = null
            },
            onDismiss = { moving = null }
        )
    }
}

/**
 * Maps each case to its title, open action and remove action. Every Remove*Click gets the same
 * (id, type) callback into removeMyListItem. Short dramas open with their stored language as well
 * as source and id.
 */
@Composable
private fun MyListRow(viewModel: MainViewModel, item: MyListItemData, onMove: (MyListItemData.Movie) -> Unit) {
    val icons = LibraryScreenLambdas
    val onRemove: (String, String) -> Unit = { id, type -> viewModel.removeMyListItem(id, type) }
    val (title, open, remove) = when (item) {
        is MyListItemData.Movie -> Triple(item.data.displayTitle, MovieItemClick({ viewModel.navigateTo(Screen.Details(it)) }, item), RemoveMovieClick(onRemove, item))
        is MyListItemData.Anime -> Triple(item.data.title, AnimeItemClick({ viewModel.openAnimeDetails(it) }, item), RemoveAnimeClick(onRemove, item))
        is MyListItemData.ShortDrama -> Triple(item.data.title,
            ShortDramaItemClick({ source, id -> viewModel.openShortDramaDetail(source, id, item.data.language) }, item), RemoveShortDramaClick(onRemove, item))
        is MyListItemData.LiveTv -> Triple(item.data.title, LiveTvItemClick({ viewModel.openLiveTvChannel(it) }, item), RemoveLiveTvClick(onRemove, item))
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = open).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
        // Only movies get the move button, matching the folder filter, which applies only to
        // movies.
        if (item is MyListItemData.Movie) {
            IconButton(onClick = { onMove(item) }) { Icon(Icons.Default.DriveFileMove, "Move to folder", tint = Purple) }
        }
        IconButton(onClick = remove, Modifier.semantics { contentDescription = "Remove" }, content = icons.removeItemIcon)
    }
}

/**
 * Both buttons close the dialog; confirm adds a folder only when the check below passes.
 */
@Composable
private fun CreateFolderDialog(onDismiss: () -> Unit) {
    val icons = LibraryScreenLambdas
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = icons.createFolderTitle,
        text = { OutlinedTextField(name, { name = it }, label = { Text("Folder name") }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                val clean = name.trim()
                if (clean.isNotEmpty() && clean != MAIN && clean != ALL && clean !in UserDataStore.customFolders) {
                    // Reached only for a trimmed name that is non-empty, neither All nor Main
                    // Watchlist, and not already a custom folder. "  Horror " is stored as
                    // "Horror", and a second "Horror" is ignored.
                    UserDataStore.customFolders.add(clean)
                    UserDataStore.saveSettings()
                }
                onDismiss()
            }, content = icons.createFolderLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = icons.createFolderCancelLabel) }
    )
}
