/*
 * Builds the app shell around MainViewModel's state: a modal drawer of fixed destinations, a
 * Scaffold with snackbars and a bottom bar whose tabs follow UserDataStore.navTabOrder, and an
 * AnimatedContent that picks one screen composable for uiState.currentScreen. Drawer items, tabs
 * and screen callbacks call navigateTo or goBack on the view model. The new uiState then comes
 * back through collectAsState and recomposes the shell. The drawer state and coroutine scope are
 * shared with screens that open the drawer themselves. The ad and status overlays are emitted
 * after the drawer, outside the Scaffold.
 */
package com.lanrelin.plus.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.R
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.ui.screens.ForgotPasswordScreen
import com.lanrelin.plus.ui.screens.BetaShortsScreen
import com.lanrelin.plus.ui.screens.HomeScreen
import com.lanrelin.plus.ui.screens.LoginScreen
import com.lanrelin.plus.ui.screens.ProfileScreen
import com.lanrelin.plus.ui.screens.RegisterScreen
import com.lanrelin.plus.ui.screens.ResetPasswordScreen
import com.lanrelin.plus.ui.screens.TvLoginScannerScreen
import com.lanrelin.plus.ui.screens.VerificationScreen
import com.lanrelin.plus.ui.screens.ShortDramaDetailRoute
import com.lanrelin.plus.ui.screens.ShortDramaHomeRoute
import com.lanrelin.plus.ui.screens.DetailsScreen
import com.lanrelin.plus.ui.screens.NetworkBrowseScreen
import com.lanrelin.plus.ui.screens.SearchScreen
import com.lanrelin.plus.ui.screens.SortByGenreScreen
import com.lanrelin.plus.ui.screens.SortByYearScreen
import com.lanrelin.plus.ui.screens.StudioBrowseScreen
import com.lanrelin.plus.ui.screens.UpcomingScreen
import com.lanrelin.plus.ui.screens.PlayerScreen
import com.lanrelin.plus.ui.screens.ShortDramaPlayerScreen
import com.lanrelin.plus.ui.screens.LibraryScreen
import com.lanrelin.plus.ui.screens.DownloadsScreen
import com.lanrelin.plus.ui.screens.OfflinePlayerScreen
import com.lanrelin.plus.ui.screens.handlePipEvent
import com.lanrelin.plus.ui.theme.LanreLinTransitions
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.NavDirection
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.openActor
import kotlinx.coroutines.launch

// The bottom tabs, in the order UserDataStore.navTabOrder keeps: label, icon and destination.
private fun tabFor(name: String): Triple<Int, Int, Screen>? = when (name) {
    "Home" -> Triple(R.string.label_home, R.drawable.ic_nav_home, Screen.Home)
    "Clips" -> Triple(R.string.tab_clips, R.drawable.ic_nav_clips, Screen.Clips())
    "Live TV" -> Triple(R.string.label_live_tv, R.drawable.ic_nav_tv, Screen.LiveTV)
    "Shorts" -> Triple(R.string.label_shorts, R.drawable.ic_nav_shorts, Screen.ShortDramaHome)
    "Settings" -> Triple(R.string.label_settings, R.drawable.ic_nav_settings_alt1, Screen.Profile)
    else -> null
}

/** The root of the UI: drawer, bottom bar, snackbars, and the screen the view model is on. */
@Composable
fun lanrelinApp(viewModel: MainViewModel) {
    // Every change to uiState recomposes the shell; currentScreen, backStack and navDirection
    // below are all read from this one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // Remembered so that one host survives recompositions and keeps any snackbar that is showing;
    // it is handed to CollectUiEvents.
    val snackbarHostState = remember { SnackbarHostState() }
    // Starts closed, and is shared with the back handler, go(), the Home and Library callbacks,
    // and the screens that receive it directly.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Tied to this composable, so the drawer coroutines launched in it are cancelled if
    // lanrelinApp leaves composition.
    val scope = rememberCoroutineScope()
    // Decides whether the bottom bar is drawn; the Scaffold reads it, and the scroll connection
    // below holds the same state object.
    val bottomBarVisible = remember { mutableStateOf(true) }
    // Attached as nestedScroll to the screen content, so nested scrolls inside any screen pass
    // through it; it is remembered so one instance serves every recomposition.
    val bottomBarScroll = remember { BottomBarScrollConnection(bottomBarVisible) }
    // The result callback is empty, so a grant or denial is not acted on here; the launcher is
    // only handed to CollectUiEvents.
    val calendarPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Each of these three effects is keyed on Unit, so it starts once when the shell enters
    // composition and runs until the shell leaves; recompositions do not restart them.
    LaunchedEffect(Unit) { CollectUiEvents(viewModel, snackbarHostState, calendarPermissionLauncher)() }
    // viewModel.activeExoPlayer is read afresh for each event, so the picture-in-picture handler
    // gets whichever player is active when that event arrives.
    LaunchedEffect(Unit) { viewModel.events.collect { handlePipEvent(it, viewModel.activeExoPlayer) } }
    // runCatching stops a failed sponsor load from throwing out of the effect; the failure is
    // dropped.
    LaunchedEffect(Unit) { runCatching { LanreLinAppLoadSponsors()() } }

    // When the drawer is closed and the back stack is empty, this handler is disabled. Back then
    // passes on to the activity's default handling, for example on Home with nothing stacked.
    BackHandler(enabled = drawerState.isOpen || uiState.backStack.isNotEmpty()) {
        // An open drawer takes precedence: Back closes it and leaves the back stack untouched.
        // Only when the drawer is shut does Back pop a screen.
        if (drawerState.isOpen) scope.launch { LanreLinAppDrawerClose3(drawerState)() } else viewModel.goBack()
    }

    // Only the drawer items use this; the bottom tabs call navigateTo directly and leave the
    // drawer alone.
    fun go(screen: Screen) {
        // The close runs in a coroutine and is not awaited, so navigateTo runs before the close
        // finishes.
        scope.launch { LanreLinAppDrawerClose3(drawerState)() }
        viewModel.navigateTo(screen)
    }

    // Wraps the whole Scaffold, so the drawer opens over both the current screen and the bottom
    // bar.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Scrolls because the destination list can be taller than the sheet.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(stringResource(R.string.app_name), Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
                    // Labels are fixed English strings, not resources, and the list order is the
                    // drawer order. Selection compares with ==, so an entry built with arguments,
                    // such as ActorBrowse(0, ""), is highlighted only when the current screen
                    // equals that exact value.
                    listOf(
                        "Home" to Screen.Home, "My List" to Screen.Library, "Downloads" to Screen.Downloads,
                        "Streaming" to Screen.OTT, "New Releases" to Screen.AllNew, "Add-ons" to Screen.Featured, "Coming Soon" to Screen.Upcoming, "Collections" to Screen.CollectionBrowseScreen, "Sports" to Screen.FootballHome, "Messages" to Screen.Messages,
                        "Notifications" to Screen.Notifications, "Popular Stars" to Screen.ActorBrowse(0, ""), "Studios" to Screen.StudioBrowse(0, ""), "Rewards" to Screen.Rewards, "Browser" to Screen.WebView("https://www.google.com"), "Profile" to Screen.Profile, "App settings" to Screen.Setup
                    ).forEach { (label, screen) ->
                        NavigationDrawerItem(
                            label = { Text(label) },
                            selected = uiState.currentScreen == screen,
                            onClick = { go(screen) }
                        )
                    }
                }
            }
        }
    ) {
        // Its content padding, applied to AnimatedContent below, keeps screens clear of the bottom
        // bar and changes when the bar is hidden.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            bottomBar = {
                if (bottomBarVisible.value) {
                    NavigationBar {
                        // mapNotNull drops any tab name that tabFor does not know. For example, an
                        // order of Home, Foo, Settings yields two tabs: Home, then Settings, which
                        // opens Screen.Profile.
                        UserDataStore.navTabOrder.mapNotNull { tabFor(it) }.forEach { (label, icon, screen) ->
                            NavigationBarItem(
                                selected = uiState.currentScreen == screen,
                                onClick = { viewModel.navigateTo(screen) },
                                icon = { Icon(painterResource(icon), contentDescription = null) },
                                label = { Text(stringResource(label)) }
                            )
                        }
                    }
                }
            }
        ) { padding ->
            AnimatedContent(
                targetState = uiState.currentScreen,
                transitionSpec = {
                    if (uiState.navDirection == NavDirection.BACKWARD) LanreLinTransitions.backwardTransitionSpec
                    else LanreLinTransitions.forwardTransitionSpec
                },
                modifier = Modifier.padding(padding).nestedScroll(bottomBarScroll),
                label = "screen"
            ) { screen ->
                when (screen) {
                    // The trailing lambda lets Home open the drawer; it launches in the shell's
                    // scope, like every drawer call here.
                    Screen.Home -> HomeScreen(viewModel, uiState) { scope.launch { DrawerOpener(drawerState)() } }
                    Screen.Login -> LoginScreen(viewModel)
                    is Screen.Register -> RegisterScreen(viewModel, screen.email)
                    is Screen.Verification -> VerificationScreen(viewModel, screen.email)
                    Screen.ForgotPassword -> ForgotPasswordScreen(viewModel)
                    is Screen.ResetPassword -> ResetPasswordScreen(viewModel, screen.email)
                    // The Settings tab lands here on Profile, while the drawer's App settings
                    // entry opens Screen.Setup.
                    Screen.Profile -> ProfileScreen(viewModel)
                    Screen.Setup -> com.lanrelin.plus.ui.screens.SettingsScreen(viewModel, uiState)
                    Screen.TvLoginScanner -> TvLoginScannerScreen(viewModel)
                    // The short-drama home and HomeBrowse receive the drawer state itself rather
                    // than an opener callback.
                    Screen.ShortDramaHome -> ShortDramaHomeRoute(viewModel, uiState, drawerState)
                    is Screen.ShortDramaDetail -> ShortDramaDetailRoute(viewModel, uiState, screen.source, screen.dramaId)
                    Screen.LiveTV -> com.lanrelin.plus.ui.screens.LiveTvScreen(viewModel, uiState)
                    is Screen.LiveTVDetails -> com.lanrelin.plus.ui.screens.LiveTvDetailsScreen(viewModel, uiState, screen.channelId)
                    is Screen.LiveTVPlayer -> com.lanrelin.plus.ui.screens.LiveTvPlayerScreen(viewModel, screen)
                    Screen.Notifications -> com.lanrelin.plus.ui.screens.NotificationsScreen(viewModel, uiState)
                    Screen.Messages -> com.lanrelin.plus.ui.screens.MessagesScreen(viewModel, uiState)
                    Screen.FootballHome -> com.lanrelin.plus.ui.screens.FootballHomeScreen(viewModel)
                    is Screen.Details -> DetailsScreen(viewModel, uiState, screen)
                    Screen.Search -> SearchScreen(viewModel, uiState)
                    is Screen.SortByGenre -> SortByGenreScreen(viewModel, uiState, screen)
                    is Screen.SortByYear -> SortByYearScreen(viewModel, uiState, screen)
                    is Screen.NetworkBrowse -> NetworkBrowseScreen(viewModel, uiState, screen)
                    is Screen.StudioBrowse -> StudioBrowseScreen(viewModel, uiState, screen)
                    Screen.Upcoming -> UpcomingScreen(viewModel, uiState)
                    Screen.OTT -> com.lanrelin.plus.ui.screens.OttScreen(viewModel)
                    is Screen.OttDetail -> com.lanrelin.plus.ui.screens.OttDetailRoute(viewModel, uiState, screen.provider)
                    is Screen.UpcomingDetails -> DetailsScreen(viewModel, uiState, Screen.Details(screen.movie))
                    is Screen.Player -> PlayerScreen(viewModel, uiState, screen)
                    is Screen.ImdbPlayer -> PlayerScreen(
                        viewModel, uiState, Screen.Player(screen.movie, com.lanrelin.plus.data.imdbPlayerSources.first(), screen.tvSeason, screen.tvEpisode), screen.movie.externalIds?.imdbId
                    )
                    is Screen.ShortDramaPlayer -> ShortDramaPlayerScreen(viewModel, uiState, screen)
                    is Screen.BetaShorts -> BetaShortsScreen(viewModel, screen.betaDramas)
                    is Screen.Clips -> com.lanrelin.plus.ui.screens.ClipsScreen(viewModel, screen)
                    // Library opens the drawer through the same callback shape as Home.
                    Screen.Library -> LibraryScreen(viewModel, uiState) { scope.launch { DrawerOpener(drawerState)() } }
                    Screen.Downloads -> DownloadsScreen(viewModel)
                    is Screen.OfflinePlayer -> OfflinePlayerScreen(viewModel, screen.downloadId)
                    is Screen.LocalPlayer -> com.lanrelin.plus.ui.screens.LocalPlayerScreen(viewModel, screen)
                    is Screen.AnimeDetails -> com.lanrelin.plus.ui.screens.AnimeDetailsScreen(viewModel, screen)
                    is Screen.AnimePlayer -> com.lanrelin.plus.ui.screens.AnimePlayerRoute(viewModel, screen)
                    Screen.MyComments -> com.lanrelin.plus.ui.screens.MyCommentsScreen(viewModel, uiState)
                    Screen.Moderation -> com.lanrelin.plus.ui.screens.ModerationScreen(viewModel, uiState)
                    is Screen.MatchDetail -> com.lanrelin.plus.ui.screens.MatchDetailScreen(viewModel, screen.matchId)
                    Screen.Standings -> com.lanrelin.plus.ui.screens.StandingsScreen(viewModel)
                    Screen.News -> com.lanrelin.plus.ui.screens.NewsScreen(viewModel)
                    Screen.Videos -> com.lanrelin.plus.ui.screens.VideosScreen(viewModel)
                    is Screen.SportsWebView -> com.lanrelin.plus.ui.screens.SportsWebViewScreen(viewModel, screen.url, screen.title)
                    Screen.Rewards -> com.lanrelin.plus.ui.screens.RewardsScreen(viewModel)
                    is Screen.HomeBrowse -> com.lanrelin.plus.ui.screens.HomeBrowseRoute(viewModel, uiState, screen, drawerState)
                    // Movies come before TV in the combined list, both read from this
                    // recomposition's uiState, and a tap opens Details for the tapped item.
                    Screen.AllNew -> com.lanrelin.plus.ui.screens.AllNewScreen(uiState.recentMovies + uiState.recentTv, { viewModel.navigateTo(Screen.Details(it)) }, onBack = { viewModel.goBack() })
                    // Featured gets only callbacks and no view model; its taps route to Details,
                    // as AllNew's do.
                    Screen.Featured -> com.lanrelin.plus.ui.screens.FeaturedScreen(onBack = { viewModel.goBack() }, onMovieClick = { viewModel.navigateTo(Screen.Details(it)) })
                    is Screen.ImdbBrowse -> com.lanrelin.plus.ui.screens.ImdbBrowseScreen(screen.title, screen.initialFilter, onBack = { viewModel.goBack() }, onMovieClick = { viewModel.navigateTo(Screen.Details(it)) })
                    // A folder tap goes through openCollabFolder rather than navigateTo, so the
                    // view model handles that navigation.
                    Screen.Collab -> com.lanrelin.plus.ui.screens.CollabScreen(onBack = { viewModel.goBack() }, onOpenFolder = { viewModel.openCollabFolder(it) })
                    is Screen.CollabFolder -> com.lanrelin.plus.ui.screens.CollabFolderScreen(viewModel, screen.folderId)
                    is Screen.WebView -> com.lanrelin.plus.ui.screens.WebViewScreen(viewModel, screen.url)
                    is Screen.ActorBrowse -> com.lanrelin.plus.ui.screens.actorBrowseScreen(screen.personName, screen.personId, uiState.selectedActorServerDetails?.takeIf { it.id == screen.personId }, onBack = { viewModel.goBack() }, onMovieClicked = { viewModel.navigateTo(Screen.Details(it)) }, onPersonSelected = { id, name -> viewModel.openActor(id, name) }, drawerState = drawerState, scope = scope)
                    Screen.Bookmarks -> com.lanrelin.plus.ui.screens.BookmarksScreen(viewModel)
                    Screen.CollectionBrowseScreen -> com.lanrelin.plus.ui.screens.CollectionBrowseScreen(viewModel, uiState)
                    is Screen.CollectionDetailsScreen -> com.lanrelin.plus.ui.screens.CollectionDetailsScreen(viewModel, screen.id)
                    Screen.AllowedDomains -> com.lanrelin.plus.ui.screens.AllowedDomainsScreen(viewModel)
                    // Add and remove write straight to UserDataStore, without the view model. A
                    // visit is built as a WebsiteVisitAction over openWebView and invoked at once.
                    Screen.CustomWebsites -> com.lanrelin.plus.ui.screens.CustomWebsitesScreen(
                        onBack = { viewModel.goBack() },
                        onVisit = { com.lanrelin.plus.ui.screens.WebsiteVisitAction(it, viewModel::openWebView)() },
                        onAdd = UserDataStore::addCustomWebsite,
                        onRemove = UserDataStore::removeCustomWebsite
                    )
                    else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Any Screen without a branch above shows this fallback instead of
                        // failing.
                        Text("This screen is not available yet.", color = MaterialTheme.colorScheme.onBackground)
                    }
                }
            }
            // Drawn after AnimatedContent inside the Scaffold content, so the poster modal appears
            // whenever posterDownloadMovie is set, whichever screen is current.
            uiState.posterDownloadMovie?.let { com.lanrelin.plus.ui.screens.PosterDownloadModal(viewModel, it) }
        }
    }
    // Emitted outside the drawer, after it; the ad overlay gets uiState.nativeAdUrl on every
    // recomposition.
    NativeAdOverlay(viewModel, uiState.nativeAdUrl)
    // Last in the shell, after the ad overlay, with the full uiState.
    com.lanrelin.plus.ui.screens.AppStatusOverlay(viewModel, uiState)
}
