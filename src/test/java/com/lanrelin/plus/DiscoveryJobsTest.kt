/*
 * Exercises discovery in the running app against the stub servers: search and its modes, details
 * with seasons, awards, backend overrides and recommendations, genre and network grids, reminders
 * from details and from Coming Soon, and trailer playback. Most tests reach a title with
 * openFromSearch, which submits a query and taps the first match, then wait on drawn text or on
 * uiState fields. Reminder checks read back through ReminderRepository after clearing ApiClient's
 * memory cache, so they reflect the server rather than a cached reply. One test calls the YouTube
 * extractor directly, without the UI.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lanrelin.plus.core.trailer.InAppYouTubeExtractor
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.ReminderRepository
import com.lanrelin.plus.stubs.DiscoveryStub
import com.lanrelin.plus.viewmodel.SearchMode
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Discovery through MainActivity against the stand-ins: search, details, genre grid, reminders, upcoming, trailers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiscoveryJobsTest : DemoSessionTestBase() {

    /**
     * Opens search from home's Search icon, types into the first text field and taps Search again
     * to submit the query.
     */
    private fun searchFor(query: String) {
        waitForText("Trending Movies")
        compose.onAllNodesWithContentDescription("Search").onFirst().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(query)
        compose.onAllNodesWithContentDescription("Search").onFirst().performClick()
    }

    private fun openFromSearch(query: String, title: String) {
        searchFor(query)
        waitForText(title)
        compose.onAllNodesWithText(title).onFirst().performClick()
    }

    @Test
    fun searchFindsMoviesAndShowsAndABlankQueryShowsNothing() {
        searchFor("lantern")
        waitForText("The Lantern Keeper")
        waitForText("Spirit Lanterns")
        // Clearing the field and submitting again must empty the results, with no list and no "No
        // results" message.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        compose.onAllNodesWithContentDescription("Search").onFirst().performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Spirit Lanterns").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("No results", substring = true).fetchSemanticsNodes().isEmpty())
        assertTrue(viewModel.uiState.value.searchResults.isEmpty())
    }

    @Test
    fun detailsShowSeasonsEpisodesAndAwards() {
        // The show's page must list its season, numbered episodes and award lines.
        openFromSearch("harbor", "Harbor Lights")
        waitForText("Season 1")
        waitForText("1. Episode 1")
        waitForText("Won: National Television Award for Best Drama (2022)")
    }

    @Test
    fun detailsApplyTheBackendOverride() {
        openFromSearch("iron", "Iron Tide")
        // The title's page must show text that the backend overrides for it.
        waitForText("Extended Cut", substring = true)
    }

    @Test
    fun detailsRecommendOtherTitlesOfItsGenresFromTmdbAndImdb() {
        openFromSearch("iron", "Iron Tide")
        // Waits for a title known to share the genres, then checks the list leaves out the title
        // itself and an unrelated one and holds no duplicates; the list is the assertion message
        // on failure.
        waitForState(20_000) { viewModel.uiState.value.recommendations.any { it.displayTitle == "Midnight Ferry" } }
        val titles = viewModel.uiState.value.recommendations.map { it.displayTitle }
        assertTrue(titles.toString(), "Iron Tide" !in titles && "Copper Skies" !in titles && titles.size == titles.distinct().size)
        // Scrolling to the section header and then to its first title shows the row is drawn, not
        // only held in state.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("More in These Genres"))
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(titles.first()))
        waitForText(titles.first())
    }

    @Test
    fun genreGridOpensFromDetailsAndPagesToTheEnd() {
        openFromSearch("lantern keeper", "The Lantern Keeper")
        waitForText("Drama")
        compose.onAllNodesWithText("Drama").onFirst().performClick()
        waitForText("Harbor Lights")
        waitForText("Nollywood Nights")
        // Waits until the grid has loaded its last page, so the genre check covers every title.
        waitForState(20_000) { viewModel.uiState.value.homeBrowse.endReached }
        val grid = viewModel.uiState.value.homeBrowse
        // The Drama chip's grid is keyed by genre 18, and every loaded title must carry it in
        // resolvedGenreIds.
        assertEquals(18, grid.genreId)
        assertTrue(grid.movies.all { 18 in it.resolvedGenreIds })
    }

    @Test
    fun networkGridOpensFromAShowsDetails() {
        openFromSearch("harbor", "Harbor Lights")
        waitForText("BBC One")
        compose.onAllNodesWithText("BBC One").onFirst().performClick()
        // The grid takes the network's name as its title; after its last page it holds only this
        // show.
        waitForState(20_000) { viewModel.uiState.value.homeBrowse.let { it.title == "BBC One" && it.endReached } }
        assertEquals(listOf("Harbor Lights"), viewModel.uiState.value.homeBrowse.movies.map { it.displayTitle })
        waitForText("Harbor Lights")
    }

    @Test
    fun reminderSetsAndUnsetsOnAnUpcomingTitle() {
        openFromSearch("quiet orbit", "The Quiet Orbit")
        waitForText("Remind me")
        compose.onAllNodesWithText("Remind me").onFirst().performClick()
        waitForText("Reminder set")
        // Cleared so getRemindedKeys asks the server instead of returning a cached reply; keys
        // have the form type:id.
        ApiClient.memoryCache.clear()
        assertEquals(setOf("movie:900006"), runBlocking { ReminderRepository().getRemindedKeys() }.getOrThrow())
        compose.onAllNodesWithText("Reminder set").onFirst().performClick()
        waitForText("Remind me")
        ApiClient.memoryCache.clear()
        // Tapping "Reminder set" unsets it, and the server then returns no keys.
        assertTrue(runBlocking { ReminderRepository().getRemindedKeys() }.getOrThrow().isEmpty())
    }

    @Test
    fun upcomingListsComingTitlesAndTogglesTheirReminders() {
        waitForText("Trending Movies")
        compose.onAllNodesWithContentDescription("Menu").onFirst().performClick()
        waitForText("Coming Soon")
        compose.onAllNodesWithText("Coming Soon").onFirst().performClick()
        waitForText("Desert Crown")
        waitForText("Coming 2029-03-16")
        val titles = viewModel.uiState.value.upcoming.map { it.displayTitle }
        // Coming Soon lists both upcoming titles in this order.
        assertEquals(listOf("The Quiet Orbit", "Desert Crown"), titles)
        // Index 1 is the second title's button.
        compose.onAllNodesWithText("Remind me")[1].performClick()
        waitForText("Reminder set")
        compose.onAllNodesWithText("Reminder set").onFirst().performClick()
        // Unsetting must leave the view model's reminded keys empty again.
        waitForState(20_000) { viewModel.uiState.value.remindedKeys.isEmpty() }
        // The title's own page must show the reminder off, so both screens read the same state.
        compose.onAllNodesWithText("Desert Crown").onFirst().performClick()
        waitForText("Remind me")
        waitForText("Adventure")
    }

    @Test
    fun trailerButtonLoadsTheWatchPage() {
        openFromSearch("iron", "Iron Tide")
        waitForText("Trailer")
        compose.onAllNodesWithText("Trailer").onFirst().performClick()
        // The stub records each watch page and stream it serves; the sets are read inside
        // synchronized on the same collection.
        waitForState(20_000) { synchronized(DiscoveryStub.watchPagesServed) { "lk900002" in DiscoveryStub.watchPagesServed } }
        // The player asks the stand-in setting for the stream the watch page lists.
        waitForState(20_000) { synchronized(DiscoveryStub.streamsServed) { "lk900002" in DiscoveryStub.streamsServed } }
        waitForText("Close Trailer")
    }

    @Test
    fun extractorPrefersPlainH264StreamsAndGivesNothingForAnUnplayableVideo() = runBlocking {
        val extractor = InAppYouTubeExtractor()
        // With a single URL the extractor picks a stream ending in itag=18; asked for separate
        // streams, it returns distinct video and audio URLs; a missing video gives null instead of
        // throwing.
        val single = extractor.extractPlaybackSource("https://www.youtube.com/watch?v=lk900001")!!
        assertTrue(single.videoUrl.endsWith("&itag=18"))
        val split = extractor.extractPlaybackSourceInternal("https://www.youtube.com/watch?v=lk900001", singleUrl = false)!!
        assertTrue(split.videoUrl.endsWith("&itag=137"))
        assertTrue(split.audioUrl!!.endsWith("&itag=140"))
        assertEquals(null, extractor.extractPlaybackSource("https://www.youtube.com/watch?v=missing"))
    }

    @Test
    fun searchFindsAnimeAndTheModesKeepToTheirKind() {
        searchFor("paper")
        waitForText("Paper Cranes Over Osaka")
        waitForText("Paper Moon Courier")
        // Search results here hold one non-anime and one anime title; the Anime tab must set
        // searchMode.
        compose.onAllNodesWithText("Anime").onFirst().performClick()
        waitForState(10_000) { viewModel.uiState.value.searchMode == SearchMode.ANIME }
        // In anime mode the non-anime title must disappear, and the anime one must open
        // AnimeDetails rather than Details.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Paper Cranes Over Osaka").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("Paper Moon Courier").onFirst().performClick()
        waitForState(10_000) { (viewModel.uiState.value.currentScreen as? Screen.AnimeDetails)?.show?.title == "Paper Moon Courier" }
    }
}
