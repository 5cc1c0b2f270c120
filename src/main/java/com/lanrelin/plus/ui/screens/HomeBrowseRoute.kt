package com.lanrelin.plus.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.lanrelin.plus.viewmodel.HomeBrowseUiState
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.loadHomeBrowse

/** Screen.HomeBrowse: homeBrowseScreen over the section's grid of the view model. */
@Composable
fun HomeBrowseRoute(viewModel: MainViewModel, uiState: MainUiState, screen: Screen.HomeBrowse, drawerState: DrawerState) {
    val section = screen.section
    LaunchedEffect(section) { if (uiState.homeBrowse.section != section) viewModel.loadHomeBrowse(section, reset = true) }
    homeBrowseScreen(
        browseState = uiState.homeBrowse.takeIf { it.section == section } ?: HomeBrowseUiState(section = section, isLoading = true),
        onBack = { viewModel.goBack() },
        onLoadMore = { viewModel.loadHomeBrowse(section, reset = false) },
        onRefresh = { viewModel.loadHomeBrowse(section, reset = true, refreshing = true) },
        onMovieClicked = { viewModel.navigateTo(Screen.Details(it)) },
        onAnimeClicked = { viewModel.navigateTo(Screen.AnimeDetails(it)) },
        onSearchClicked = { viewModel.navigateTo(Screen.Search) },
        drawerState = drawerState,
        scope = rememberCoroutineScope(),
    )
}
