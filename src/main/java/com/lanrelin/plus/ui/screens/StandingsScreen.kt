/*
 * Shows league tables from StandingsViewModel, obtained through viewModel() and so scoped to the
 * current ViewModelStoreOwner; MainViewModel serves only the back button. A chip tap asks the
 * standings model to load that league, and the screen draws whatever state its flow emits: a
 * spinner, an empty message or the grouped tables.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrelin.plus.ui.standings.StandingsUiState
import com.lanrelin.plus.ui.standings.StandingsViewModel
import com.lanrelin.plus.ui.standings.availableLeagues
import com.lanrelin.plus.viewmodel.MainViewModel

/** League tables: a chip per league of availableLeagues, then each group's table. */
@Composable
fun StandingsScreen(viewModel: MainViewModel) {
    val standings: StandingsViewModel = viewModel()
    val state by standings.uiState.collectAsState()
    // Only a Success state carries a league key, so while loading or empty no chip is highlighted.
    val selected = (state as? StandingsUiState.Success)?.leagueKey

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SportsTopBar(viewModel, sportsTitle("Standings"))
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip passes its sport and key; the highlight follows the loaded result, not the
            // tap, so it moves only once Success arrives.
            items(availableLeagues) { league ->
                FilterChip(
                    selected = league.key == selected,
                    onClick = { standings.loadStandings(league.sport, league.key) },
                    label = { Text(league.name) }
                )
            }
        }
        when (val s = state) {
            StandingsUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            StandingsUiState.Empty -> SportsMessage("No standings available")
            is StandingsUiState.Success -> LazyColumn(contentPadding = PaddingValues(12.dp)) {
                // Each group becomes one header item (its name, or "Table" when missing, plus grey
                // column labels) followed by one item per team; a group with null teams shows only
                // its header.
                s.teams.forEach { group ->
                    item {
                        Text(group.name ?: "Table", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp))
                        StandingsRow("#", "Team", "P", "W", "D", "L", "GD", "Pts", Color.Gray)
                    }
                    // Missing numbers show as 0 and a missing rank as blank; the team name falls
                    // back to its code, then to blank.
                    items(group.teams.orEmpty()) { row ->
                        StandingsRow(
                            "${row.rank ?: ""}", row.team?.name ?: row.team?.code ?: "",
                            "${row.played ?: 0}", "${row.won ?: 0}", "${row.drawn ?: 0}", "${row.lost ?: 0}", "${row.goalDiff ?: 0}", "${row.points ?: 0}",
                            Color.White
                        )
                    }
                }
            }
        }
    }
}

/**
 * One table line: rank 28dp, the team name takes the leftover width, P, W, D, L and GD 30dp each
 * and points 36dp, so header and data rows line up column for column; a 360dp row leaves the team
 * 360 − 28 − 150 − 36 = 146dp.
 */
@Composable
private fun StandingsRow(rank: String, team: String, p: String, w: String, d: String, l: String, gd: String, pts: String, color: Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(rank, color = color, fontSize = 13.sp, modifier = Modifier.width(28.dp))
        // Kept to one line, so long names are cut rather than wrapped and every row keeps the same
        // height.
        Text(team, color = color, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
        listOf(p, w, d, l, gd).forEach { Text(it, color = color, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.width(30.dp)) }
        Text(pts, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.width(36.dp))
    }
}
