/*
 * Lists uiState.upcoming as tappable rows, each opening the title's detail screen. The reminded
 * keys are loaded once when the screen appears. Each row's button label depends on whether
 * reminderKey(movie) is in uiState.remindedKeys, so a toggle changes the label only once the view
 * model updates that set.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.loadRemindedKeys
import com.lanrelin.plus.viewmodel.reminderKey
import com.lanrelin.plus.viewmodel.toggleReminder

/** The coming titles, soonest first, each with its release date and a reminder to set or unset. */
@Composable
fun UpcomingScreen(viewModel: MainViewModel, uiState: MainUiState) {
    // Keyed on Unit, so the load runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.loadRemindedKeys() }
    val onText = MaterialTheme.colorScheme.onBackground
    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                Text("Coming Soon", style = MaterialTheme.typography.titleLarge, color = onText)
            }
        }
        // The header stays above this message, since it is a separate item.
        if (uiState.upcoming.isEmpty()) item { Text("Nothing announced yet.", Modifier.padding(16.dp), color = onText) }
        // Keys must be unique within the list, and Compose throws on a repeated watchlistKey. They
        // also let rows keep their state when the list reorders.
        items(uiState.upcoming, key = { it.watchlistKey }) { movie ->
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.navigateTo(Screen.UpcomingDetails(movie)) }.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A path that already starts with http is used as is. Any other path is relative
                // and gets the TMDB w342 image base in front, so "/x.jpg" becomes that base
                // followed by "/x.jpg". A null path leaves only the surfaceVariant box.
                AsyncImage(
                    model = movie.posterPath?.let { if (it.startsWith("http")) it else "https://image.tmdb.org/t/p/w342$it" },
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(70.dp, 100.dp).background(MaterialTheme.colorScheme.surfaceVariant)
                )
                // The weight lets the text take the width left between the fixed 70 dp poster and
                // the button.
                Column(Modifier.weight(1f)) {
                    Text(movie.displayTitle, style = MaterialTheme.typography.titleMedium, color = onText)
                    // The release date is shown when present, and the first air date otherwise.
                    Text("Coming ${movie.releaseDate ?: movie.firstAirDate}", color = onText)
                }
                // toggleReminder both sets and unsets, and the label below is recomputed from
                // uiState on the next composition.
                OutlinedButton(onClick = { viewModel.toggleReminder(movie) }) {
                    Text(if (reminderKey(movie) in uiState.remindedKeys) "Reminder set" else "Remind me")
                }
            }
        }
    }
}
