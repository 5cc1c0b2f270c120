/*
 * Fixed list of leagues offered for standings; each key is what StandingsViewModel.loadStandings
 * takes as leagueKey, and the first entry matches the ViewModel's default league.
 */
@file:JvmName("StandingsViewModelKt")

package com.lanrelin.plus.ui.standings

/**
 * Entries without a sport argument use LeagueOption's default sport.
 */
val availableLeagues: List<LeagueOption> = listOf(
    // Soccer
    LeagueOption("eng.1",  "Premier League (England)"),
    LeagueOption("esp.1",  "La Liga (Spain)"),
    LeagueOption("ita.1",  "Serie A (Italy)"),
    LeagueOption("ger.1",  "Bundesliga (Germany)"),
    LeagueOption("fra.1",  "Ligue 1 (France)"),
    // Basketball
    LeagueOption("nba",    "NBA (Basketball)",   sport = "basketball"),
)
