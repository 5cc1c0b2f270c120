/*
 * Connects the short-drama home and detail screens to MainViewModel, turning each screen callback
 * into a view-model call so the screens hold no loading or navigation logic of their own.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.findDramaInState
import com.lanrelin.plus.viewmodel.loadShortDramaHome
import com.lanrelin.plus.viewmodel.openShortDramaDetail
import com.lanrelin.plus.viewmodel.queueShortDramaBatchDownload
import com.lanrelin.plus.viewmodel.refreshShortDramaDetail
import com.lanrelin.plus.viewmodel.searchShortDramas
import com.lanrelin.plus.viewmodel.setShortDramaLanguage
import com.lanrelin.plus.viewmodel.toggleShortDramaFavorite
import kotlinx.coroutines.launch

// Shorts home as the bottom bar opens it: loads the shelves the first time.
@Composable
fun ShortDramaHomeRoute(viewModel: MainViewModel, uiState: MainUiState, drawerState: DrawerState) {
    // Runs once when the route enters composition and checks the uiState it was given at that
    // moment; shelves already in state are kept, and a reload then comes only from onRefresh.
    LaunchedEffect(Unit) { if (uiState.shortDramaSections.isEmpty()) viewModel.loadShortDramaHome() }
    ShortDramaHomeScreen(
        uiState = uiState,
        viewModel = viewModel,
        onDramaClick = { source, id, _ -> viewModel.openShortDramaDetail(source, id, null) },
        onSearch = { viewModel.searchShortDramas(it) },
        onRefresh = { viewModel.loadShortDramaHome() },
        onBack = { viewModel.goBack() },
        onLanguageChange = { viewModel.setShortDramaLanguage(it) },
        onMoreClick = { },
        drawerState = drawerState
    )
}

/**
 * Episode taps and refresh always use this route's source and dramaId; related-drama taps and
 * favorite toggles use the keys the screen passes back.
 */
@Composable
fun ShortDramaDetailRoute(viewModel: MainViewModel, uiState: MainUiState, source: String, dramaId: String) {
    // Refresh runs in this composition's scope, so it is cancelled when the route leaves; the
    // batch download uses viewModelScope instead, so queuing is not tied to this screen.
    val scope = rememberCoroutineScope()
    // Refresh takes its title from the first home-shelf item with this dramaId, read from the live
    // uiState at tap time, or "" when no shelf holds it; downloads look the drama up with
    // findDramaInState and fall back to an empty title and a null cover.
    ShortDramaDetailScreen(
        source = source,
        dramaId = dramaId,
        uiState = uiState,
        onBack = { viewModel.goBack() },
        onEpisodeClick = { episode, _, title -> viewModel.playShortDramaEpisode(source, dramaId, title, episode) },
        onDramaClick = { s, id, _ -> viewModel.openShortDramaDetail(s, id, null) },
        onFavoriteToggle = { s, id -> viewModel.toggleShortDramaFavorite(s, id) },
        onRefresh = {
            scope.launch { viewModel.refreshShortDramaDetail(this, null, source, dramaId, viewModel.uiState.value.shortDramaSections.values.flatten().firstOrNull { it.id == dramaId }?.title ?: "") }
        },
        onBatchDownload = { episodes ->
            val drama = viewModel.findDramaInState(source, dramaId)
            viewModel.viewModelScope.launch { viewModel.queueShortDramaBatchDownload(source, dramaId, drama?.title ?: "", episodes, drama?.cover) }
        }
    )
}
