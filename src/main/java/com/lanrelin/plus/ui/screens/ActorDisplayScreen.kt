/*
 * Builds an actor's page from two sources: a per-person ActorDisplayViewModel that loads the
 * profile, awards and credits, and the profile and credits the caller already holds, which fill in
 * until that load succeeds. Everything is one lazy list whose sections appear only when their data
 * exists. They run in this order: header, profile facts, load or error status, awards, then
 * filmography. Taps leave through onBack and onMovieClicked.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil.compose.AsyncImage
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TmdbPerson
import com.lanrelin.plus.data.TmdbPersonDetails
import kotlinx.coroutines.CoroutineScope

/** One actor's page: portrait and facts, biography, awards and filmography (each title opens its page). */
@Composable
fun ActorDisplayScreen(
    personId: Int,
    personName: String,
    serverDetails: TmdbPersonDetails?,
    results: List<TmdbMovie>,
    isLoading: Boolean,
    onBack: () -> Unit,
    onMovieClicked: (TmdbMovie) -> Unit,
    onSearchPeople: (String) -> Unit,
    personSearchResults: List<TmdbPerson>,
    onPersonSelected: (Int, String) -> Unit,
    isTv: Boolean,
    drawerState: DrawerState?,
    scope: CoroutineScope?,
    modifier: Modifier = Modifier
) {
    // Keyed by person id, so opening a different actor creates a fresh view model instead of
    // reusing the previous actor's state; the factory hands the id and name in at creation.
    val viewModel: ActorDisplayViewModel = viewModel(key = "actor_$personId", factory = viewModelFactory { initializer { ActorDisplayViewModel(personId, personName) } })
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Null unless the load succeeded; that null is what lets the caller's data stand in below.
    val loaded = state as? ActorDisplayState.Success
    // The backend's profile stands in until TMDB's arrives.
    val profile = loaded?.profile ?: serverDetails
    // The same fallback applies to credits, so an empty caller list plus an unfinished load leaves
    // the filmography section out entirely.
    val credits = loaded?.credits ?: results
    val onText = MaterialTheme.colorScheme.onBackground
    LazyColumn(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentPadding = PaddingValues(16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = onText) }
                // The loaded name takes priority; personName shows only while no profile exists
                // from either source.
                Text(profile?.name ?: personName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = onText)
            }
        }
        profile?.let { p ->
            item {
                Column(Modifier.padding(vertical = 8.dp)) {
                    p.profilePath?.let { AsyncImage(it, contentDescription = p.name, contentScale = ContentScale.Crop, modifier = Modifier.size(120.dp, 180.dp)) }
                    // listOfNotNull drops missing facts: a birthday without a place gives "Born "
                    // plus the birthday alone, and with no birthday or deathday only knownFor can
                    // appear.
                    listOfNotNull(
                        p.knownFor,
                        p.birthday?.let { "Born $it" + (p.placeOfBirth?.let { place -> " in $place" } ?: "") },
                        p.deathday?.let { "Died $it" }
                    ).forEach { Text(it, color = onText) }
                    p.biography?.let { Text(it, color = onText, modifier = Modifier.padding(top = 8.dp)) }
                }
            }
        }
        // Status slot: a spinner while loading, the message plus Retry on error (Retry calls
        // loadActorProfile again), and nothing once loaded.
        when (val s = state) {
            is ActorDisplayState.Loading -> item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            is ActorDisplayState.Error -> item {
                Column {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { viewModel.loadActorProfile() }) { Text("Retry") }
                }
            }
            is ActorDisplayState.Success -> Unit
        }
        // The caller's isLoading adds a spinner only when the view model is not already showing
        // one, so two spinners never stack.
        if (isLoading && state !is ActorDisplayState.Loading) item { CircularProgressIndicator(Modifier.padding(16.dp)) }
        // Awards exist only after a successful load and only when hasAwards is true; winners are
        // listed before nominees.
        loaded?.awards?.takeIf { it.hasAwards }?.let { awards ->
            item { Text("Awards", Modifier.padding(top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium, color = onText) }
            // Each status, award name and year triple must be unique, since duplicate keys make
            // the lazy list throw. Status is compared ignoring case, so "winner" shows as "Won"
            // and any other status as "Nominated".
            items(awards.winners + awards.nominees, key = { "${it.status}_${it.awardName}_${it.year}" }) { a ->
                Text("${if (a.status.equals("Winner", true)) "Won" else "Nominated"}: ${a.awardName}${a.year?.let { " ($it)" } ?: ""}", color = onText)
            }
        }
        if (credits.isNotEmpty()) {
            item { Text("Filmography", Modifier.padding(top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium, color = onText) }
            // watchlistKey must be unique across credits. Each line is the title, then " (year)"
            // when a year exists, then " as Role" for a non-blank character name.
            items(credits, key = { it.watchlistKey }) { movie ->
                Text(
                    movie.displayTitle + (movie.displayYear.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: "") +
                        (movie.characterName?.takeIf { it.isNotBlank() }?.let { " as $it" } ?: ""),
                    color = onText,
                    modifier = Modifier.fillMaxWidth().clickable { onMovieClicked(movie) }.padding(vertical = 8.dp)
                )
            }
        }
    }
}
