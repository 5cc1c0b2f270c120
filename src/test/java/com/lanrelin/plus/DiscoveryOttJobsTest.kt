/*
 * Drives MainActivity through a demo session to check the streaming-service pages. Most tests
 * reach a provider's page from the navigation drawer, then check both the view model's uiState and
 * the text drawn on screen. The helpers wait for a known heading before each tap, so a click does
 * not land on a screen that is still loading. Catalogue loading, paging and search go through the
 * view model's extension functions. The genre TV fetch is called directly on a repository built
 * over NetworkClient.tmdbApi.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.ReminderRepository
import com.lanrelin.plus.repository.LanreLinRepository
import com.lanrelin.plus.repository.fetchGenreTv
import com.lanrelin.plus.viewmodel.loadMoreFromOtt
import com.lanrelin.plus.viewmodel.ottProviders
import com.lanrelin.plus.viewmodel.searchOtt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Discovery through MainActivity: the streaming services and their catalogues, released reminders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiscoveryOttJobsTest : DemoSessionTestBase() {

    /**
     * Waits for the home row before opening the drawer, so the Menu button belongs to a loaded
     * home screen. The first match is taken because the label may occur more than once.
     */
    private fun openFromDrawer(label: String) {
        waitForText("Trending Movies")
        compose.onAllNodesWithContentDescription("Menu").onFirst().performClick()
        waitForText(label)
        compose.onAllNodesWithText(label).onFirst().performClick()
    }

    private fun openNetflix() {
        openFromDrawer("Streaming")
        // Amazon Prime Video is a sign that the provider list has been drawn before Netflix is
        // tapped.
        waitForText("Amazon Prime Video")
        compose.onAllNodesWithText("Netflix").onFirst().performClick()
        waitForText("Movies on Netflix")
    }

    @Test
    fun streamingOpensAProvidersCatalogueByGenre() {
        openNetflix()
        waitForText("The Lantern Keeper")
        // The shelves fill asynchronously. Waiting for isLoading to clear and for the crime shelf
        // to fill means the assertions below read a finished state.
        waitForState(20_000) { !viewModel.uiState.value.isLoading && viewModel.uiState.value.ottCrime.isNotEmpty() }
        val state = viewModel.uiState.value
        assertEquals(listOf("Lagos After Dark"), state.ottCrime.map { it.displayTitle })
        assertEquals(setOf("Harbor Lights", "Spirit Lanterns"), state.ottTvShows.map { it.displayTitle }.toSet())
        assertTrue(state.ottMovies.all { it.mediaType == "movie" })
        assertTrue(state.ottAction.isEmpty())
        // The page draws the loaded shows and genre shelves under the hero.
        waitForText("TV Shows")
        waitForText("Harbor Lights")
        // Scrolls the first index-scrollable list to item 5, so the Crime shelf further down the
        // page is brought into view before its heading is looked for.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(5)
        waitForText("Crime")
    }

    @Test
    fun releasedRemindersShowInNotificationsButComingOnesDoNot() {
        waitForText("Trending Movies")
        runBlocking {
            // toggle returns a Result. getOrThrow makes a failed reminder fail the test here,
            // rather than showing up later as a missing notification.
            ReminderRepository().toggle(900001, "movie", null, false).getOrThrow()
            ReminderRepository().toggle(900006, "movie", null, false).getOrThrow()
        }
        // Clears the in-memory cache so the Notifications screen's requests are not answered with
        // responses stored before the reminders were set.
        ApiClient.memoryCache.clear()
        openFromDrawer("Notifications")
        waitForText("The Lantern Keeper is now available to watch!")
        // Both reminders are set, but only the released title may produce a notification; the
        // other must leave no text.
        assertTrue(compose.onAllNodesWithText("The Quiet Orbit is now available to watch!").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun moreFromAProviderPagesUntilAnEmptyPage() {
        openNetflix()
        // An ottNextPage of 2 means the first page has loaded and page 2 is next. The second
        // condition keeps the test from starting while a load is in flight.
        waitForState(20_000) { viewModel.uiState.value.let { it.ottNextPage == 2 && !it.isMoreFromOttLoading } }
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("More from Netflix"))
        // What scrolling to the end asks for: page 2 is empty, so the section ends there.
        compose.runOnUiThread { viewModel.loadMoreFromOtt(ottProviders.first { it.name == "Netflix" }) }
        // ottNextPage drops to 0 once a page comes back empty, which marks the end of paging.
        waitForState(20_000) { viewModel.uiState.value.ottNextPage == 0 }
        val more = viewModel.uiState.value.moreFromOtt.map { it.displayTitle }
        // All five titles come from page 1, since page 2 added none.
        assertEquals(5, more.size)
        assertEquals(setOf("The Lantern Keeper", "Lagos After Dark", "Seoul Hearts", "Harbor Lights", "Spirit Lanterns"), more.toSet())
    }

    @Test
    fun providerSearchKeepsToItsCatalogueAndABlankQueryShowsNothing() {
        openNetflix()
        // Search runs over the loaded catalogue, so the test waits for all five titles first.
        waitForState(20_000) { viewModel.uiState.value.moreFromOtt.size == 5 }
        compose.runOnUiThread { viewModel.searchOtt("lantern") }
        // This is asserted right after the call with no wait, so the results are set
        // synchronously. "lantern" matches both titles whatever the case or position of the word.
        assertEquals(setOf("The Lantern Keeper", "Spirit Lanterns"), viewModel.uiState.value.ottSearchResults.map { it.displayTitle }.toSet())
        waitForText("Search Results")
        compose.runOnUiThread { viewModel.searchOtt("iron") }
        // No title in the Netflix catalogue matches "iron", so the list is empty and the page
        // shows the provider's no-results text.
        assertTrue(viewModel.uiState.value.ottSearchResults.isEmpty())
        waitForText("No results on Netflix")
        compose.runOnUiThread { viewModel.searchOtt(" ") }
        // A whitespace-only query leaves the results empty rather than matching every title.
        assertTrue(viewModel.uiState.value.ottSearchResults.isEmpty())
    }

    @Test
    fun genreTvPagesAreTaggedTvAndAFailedPageIsEmpty() {
        waitForText("Trending Movies")
        val repository = LanreLinRepository(NetworkClient.tmdbApi, RuntimeEnvironment.getApplication())
        val apiKey = viewModel.uiState.value.apiKey
        // Genre 18, page 1. Every show returned must be tagged as TV.
        val shows = runBlocking { fetchGenreTv(repository, apiKey, 18, 1, "en-US") }
        assertEquals(setOf("Harbor Lights", "Nollywood Nights", "Star Relay"), shows.map { it.displayTitle }.toSet())
        assertTrue(shows.all { it.isTv })
        // Page 0 yields a failed page, which comes back as an empty list rather than an exception.
        assertTrue(runBlocking { fetchGenreTv(repository, apiKey, 18, 0, "en-US") }.isEmpty())
    }
}
