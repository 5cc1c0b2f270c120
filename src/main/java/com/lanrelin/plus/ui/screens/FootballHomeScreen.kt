package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.SportsBasketball
import androidx.compose.material.icons.filled.SportsFootball
import androidx.compose.material.icons.filled.SportsMma
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material3.Button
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrelin.plus.ui.components.MatchCard
import com.lanrelin.plus.ui.home.FootballUiState
import com.lanrelin.plus.ui.home.FootballViewModel
import com.lanrelin.plus.ui.home.LeagueOptionItem
import com.lanrelin.plus.ui.home.MatchFilter
import com.lanrelin.plus.ui.home.SportOption
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.openMatchDetail
import com.lanrelin.plus.viewmodel.openNews
import com.lanrelin.plus.viewmodel.openSportsWebView
import com.lanrelin.plus.viewmodel.openStandings
import com.lanrelin.plus.viewmodel.openVideos

private val sportOptions = listOf(
    SportOption("soccer", "Football", Icons.Default.SportsSoccer),
    SportOption("basketball", "Basketball", Icons.Default.SportsBasketball),
    SportOption("football", "NFL", Icons.Default.SportsFootball),
    SportOption("mma", "MMA", Icons.Default.SportsMma)
)

/** Sports: sport and filter chips, leagues of the loaded matches, a team search and the match cards. */
@Composable
fun FootballHomeScreen(viewModel: MainViewModel) {
    val football: FootballViewModel = viewModel()
    val state by football.uiState.collectAsState()

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SportsTopBar(viewModel, sportsTitle("Sports")) {
            IconButton(onClick = { viewModel.openStandings() }) { Icon(Icons.Default.EmojiEvents, "Standings", tint = Color.White) }
            IconButton(onClick = { viewModel.openNews() }) { Icon(Icons.Default.Newspaper, "News", tint = Color.White) }
            IconButton(onClick = { viewModel.openVideos() }) { Icon(Icons.Default.OndemandVideo, "Highlights", tint = Color.White) }
        }
        val success = state as? FootballUiState.Success
        val sport = success?.selectedSport ?: "soccer"
        val filter = success?.selectedFilter ?: MatchFilter.ALL
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(sportOptions) { option ->
                FilterChip(
                    selected = option.key == sport,
                    onClick = { football.selectSport(option.key) },
                    label = { Text(option.name) },
                    leadingIcon = { Icon(option.icon, null) }
                )
            }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(MatchFilter.entries) { f ->
                FilterChip(selected = f == filter, onClick = { football.selectFilter(f) }, label = { Text(f.label) })
            }
        }
        when (val s = state) {
            FootballUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            FootballUiState.Empty -> SportsMessage("No matches found")
            is FootballUiState.Error -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(s.message, color = Color.White)
                Button(onClick = { football.loadData() }) { Text("Retry") }
            }
            is FootballUiState.Success -> {
                val leagues = s.matches.mapNotNull { m -> m.league?.let { LeagueOptionItem(it, m.leagueName ?: it) } }.distinct()
                val query = s.teamSearchQuery.trim()
                val matches = s.matches
                    .filter { s.selectedLeague == null || it.league == s.selectedLeague }
                    .filter { m -> query.isEmpty() || listOfNotNull(m.team1?.name, m.team1?.short, m.team2?.name, m.team2?.short).any { it.contains(query, ignoreCase = true) } }
                OutlinedTextField(
                    value = s.teamSearchQuery,
                    onValueChange = { football.updateTeamSearchQuery(it) },
                    placeholder = { Text("Search a team") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                )
                if (leagues.size > 1) {
                    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(leagues) { league ->
                            FilterChip(selected = league.key == s.selectedLeague, onClick = { football.selectLeague(league.key) }, label = { Text(league.name) })
                        }
                    }
                }
                if (matches.isEmpty()) SportsMessage("No matches found")
                LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(matches, key = { it.id }) { match ->
                        MatchCard(
                            match = match,
                            onClick = { viewModel.openMatchDetail(it.id) },
                            onWatchClick = { m ->
                                m.channel?.deepLink?.let { viewModel.openSportsWebView(it, "${m.team1?.displayName} vs ${m.team2?.displayName}") }
                            },
                            onRemindClick = { football.toggleReminder(it) },
                            isReminded = match.id in s.remindedMatchIds
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun SportsMessage(text: String) {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { Text(text, color = Color.Gray) }
}
