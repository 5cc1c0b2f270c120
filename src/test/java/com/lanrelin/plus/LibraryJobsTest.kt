/*
 * Drives My List through MainActivity under Robolectric on a fixed 411×891 dp screen, against
 * servers started by StubServers. The guest class resets the session and UserDataStore's local
 * lists in its constructor, before the compose rule launches the activity, so a saved title lands
 * only in UserDataStore.localWatchlist. The logged-in class takes its session from
 * DemoSessionTestBase and checks that toggles reach the account's lists on the server instead.
 * Both open My List from the drawer's Menu button and wait on semantics text, since loading and
 * saving finish asynchronously.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.toggleLiveTvFavorite
import com.lanrelin.plus.viewmodel.toggleShortDramaFavorite
import com.lanrelin.plus.viewmodel.toggleWatchlist
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** My list (guest and logged in) and local folders, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryJobsTest {

    /**
     * Runs for each test instance, before the rule starts the activity: it starts the stub
     * servers, logs out any saved session, and empties UserDataStore's flag and local collections.
     * Without this, a watchlist entry or folder left by another test in the same JVM could show up
     * in My List.
     */
    init {
        StubServers.start()
        SessionManager(RuntimeEnvironment.getApplication()).logout()
        UserDataStore.isLoggedIn = false
        UserDataStore.localWatchlist.clear()
        UserDataStore.customFolders.clear()
        UserDataStore.folderAssignments.clear()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each access rather than stored, because compose.activity exists only once the
     * rule has started; ViewModelProvider hands back the activity's existing MainViewModel.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /**
     * Polls the semantics tree for up to 20 s until a node with exactly this text exists (present
     * = true) or none does (present = false); on timeout waitUntil throws and the test fails.
     */
    private fun waitText(text: String, present: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * The first "Menu" node is clicked since more than one can match; the drawer's My List entry
     * is awaited before the click, then "Main Watchlist" marks the My List screen as shown.
     */
    private fun openMyList() {
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        waitText("My List")
        compose.onNodeWithText("My List").performClick()
        waitText("Main Watchlist")
    }

    // The title is added from its Details page.
    @Test
    fun guestSavesATitleAndRemovesIt() {
        // Idling the main looper inside the condition lets queued work, such as the home data
        // load, run between polls; the title is taken from view model state so it can be passed on
        // as a TmdbMovie.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); viewModel.uiState.value.trendingMovies.any { it.displayTitle == "Iron Tide" } }
        val movie = viewModel.uiState.value.trendingMovies.first { it.displayTitle == "Iron Tide" }
        // navigateTo changes UI state, so it runs on the UI thread.
        compose.runOnUiThread { viewModel.navigateTo(Screen.Details(movie)) }
        // "Shared folder" appearing marks the Details page as rendered.
        waitText("Shared folder")
        // Text and Button role together single out the Details action; after the click its label
        // reads "In My List".
        compose.onNode(hasText("My List") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick() // not the drawer's tab
        waitText("In My List")
        // Returns from Details, so the Menu button that openMyList needs is on screen again.
        compose.runOnUiThread { viewModel.goBack() }
        openMyList()
        waitText("Iron Tide")
        // As a guest the entry is kept on the device, with media_id holding tmdbID as a string: a
        // tmdbID of 42 is stored as "42".
        assertTrue(UserDataStore.localWatchlist.any { it.media_id == movie.tmdbID.toString() })

        // The list holds one row, so there is a single "Remove" node; removing it must empty both
        // the screen and the local list.
        compose.onNodeWithContentDescription("Remove").performClick()
        waitText("Iron Tide", present = false)
        assertTrue(UserDataStore.localWatchlist.isEmpty())
    }
}

/** My list, logged in: the list is the account's watchlist on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryLoggedInJobsTest : DemoSessionTestBase() {

    /**
     * Requests watchlist.php with the cache bypassed, so every poll sees the server's current
     * list, and looks for the exact JSON pair "media_id":"<id>" in the raw reply; a null reply
     * throws at !!.
     */
    private fun onBackend(id: Long) = runBlocking { ApiClient.request("watchlist.php", bypassCache = true) }!!.contains("\"media_id\":\"$id\"")

    @Test
    fun loggedInListComesFromTheAccountWatchlist() {
        // Waits until the session has loaded the user name and the home rows have arrived, so a
        // title can be picked.
        waitForState(30_000) { UserDataStore.username == "demo" && viewModel.uiState.value.trendingMovies.isNotEmpty() }
        val movie = viewModel.uiState.value.trendingMovies.first { it.displayTitle == "Iron Tide" }
        // The title is not yet on the list, so the toggle adds it; for a logged-in user the change
        // goes to the backend, which the next wait polls.
        compose.runOnUiThread { viewModel.toggleWatchlist(movie) }
        waitForState(10_000) { onBackend(movie.tmdbID) }
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        compose.onNodeWithText("My List").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Iron Tide").fetchSemanticsNodes().isNotEmpty() }
        // The row on screen came from the account's list: nothing was written to the device's
        // list.
        assertTrue(UserDataStore.localWatchlist.isEmpty())
        compose.onNodeWithContentDescription("Remove").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Iron Tide").fetchSemanticsNodes().isEmpty() }
        // After Remove, the title must be gone from the server's watchlist as well.
        assertTrue(!onBackend(movie.tmdbID))
    }

    // A short drama and a live-TV channel the account keeps show in My List; each Remove takes it off its own list on the server.
    @Test
    fun myListHoldsShortDramasAndChannelsAndRemovesThem() {
        // Only the session is needed: the favourites are set by id, not picked from home rows.
        waitForState(30_000) { UserDataStore.username == "demo" }
        compose.runOnUiThread {
            viewModel.toggleShortDramaFavorite("reelshort", "rs102")
            viewModel.toggleLiveTvFavorite("MetroNews.uk")
        }
        // Local helper that reads an endpoint fresh and turns a null reply into an empty string,
        // so the "in" checks below come out false instead of throwing.
        fun server(endpoint: String) = runBlocking { ApiClient.request(endpoint, bypassCache = true) }.orEmpty()
        // Both server lists must hold their ids before My List opens, so the rows it shows come
        // from the account.
        waitForState(10_000) { "rs102" in server("short_drama_favorites.php") && "MetroNews.uk" in server("tv_favorites.php") }
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        compose.onNodeWithText("My List").performClick()
        waitForText("Love After the Storm")
        waitForText("Metro News")
        compose.onAllNodesWithContentDescription("Remove")[0].performClick() // the drama's row comes first
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Love After the Storm").fetchSemanticsNodes().isEmpty() }
        assertTrue("rs102" !in server("short_drama_favorites.php"))
        // With the drama's row gone, the first remaining Remove is the channel's.
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Metro News").fetchSemanticsNodes().isEmpty() }
        assertTrue("MetroNews.uk" !in server("tv_favorites.php"))
    }
}
