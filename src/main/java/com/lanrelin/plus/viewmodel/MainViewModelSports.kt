package com.lanrelin.plus.viewmodel

// The sports screens: match list, match detail, standings, news, highlights and the in-app web
// view a match stream, a news item or a highlight opens in.
fun MainViewModel.openFootballHome() = navigateTo(Screen.FootballHome)
fun MainViewModel.openMatchDetail(matchId: String) = navigateTo(Screen.MatchDetail(matchId))
fun MainViewModel.openStandings() = navigateTo(Screen.Standings)
fun MainViewModel.openNews() = navigateTo(Screen.News)
fun MainViewModel.openVideos() = navigateTo(Screen.Videos)
fun MainViewModel.openSportsWebView(url: String, title: String? = null) = navigateTo(Screen.SportsWebView(url, title))
