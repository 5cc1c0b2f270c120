/*
 * Covers browse grids reached through the running app: a home row's full grid, the drawer's New
 * Releases, Add-ons and Studios lists, IMDb Featured with its search, and a title page's studio
 * chip. Tests navigate by text and content description. They then check both what is drawn and the
 * view model's uiState, chiefly currentScreen and homeBrowse. One test calls withAdPosters
 * directly with no UI, pinning where ad slots fall in a list.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.lanrelin.plus.data.CompanyRepository
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.ui.components.RailItem
import com.lanrelin.plus.ui.components.withAdPosters
import com.lanrelin.plus.viewmodel.HomeSection
import com.lanrelin.plus.viewmodel.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Discovery grids through MainActivity: a home row's grid, new releases, add-ons and IMDb browse. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiscoveryBrowseJobsTest : DemoSessionTestBase() {

    /**
     * An immediate check with no wait: used for absence, or together with waitForState when the UI
     * still has to settle.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for home, opens the drawer from its Menu icon and clicks the first node with the
     * label.
     */
    private fun openDrawerItem(label: String) {
        waitForText("Trending Movies")
        compose.onAllNodesWithContentDescription("Menu").onFirst().performClick()
        waitForText(label)
        compose.onAllNodesWithText(label).onFirst().performClick()
    }

    @Test
    fun homeRowTitleOpensItsGridWithAnAdSlotForAFreeUser() {
        waitForText("Trending Movies")
        compose.onAllNodesWithText("Trending Movies").onFirst().performClick()
        // Waits until the grid belongs to this row and has loaded its last page, so the list
        // checked below is complete.
        waitForState(20_000) { viewModel.uiState.value.homeBrowse.let { it.section == HomeSection.TRENDING_MOVIES && it.endReached } }
        assertEquals(Screen.HomeBrowse(HomeSection.TRENDING_MOVIES), viewModel.uiState.value.currentScreen)
        // The row's own kind, a page at a time: the trending movies, no shows.
        val titles = viewModel.uiState.value.homeBrowse.movies
        // The complete trending grid holds nine movies, and none of them may be a show.
        assertEquals(9, titles.size)
        assertTrue(titles.none { it.isTv })
        waitForText("Iron Tide")
        // The demo user is not premium: the grid keeps its ad slot after the ninth title.
        assertTrue(FeatureGate.shouldShowAd())
        // Scrolling the grid to index 9, the slot after the ninth title, brings the ad label into
        // view.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(9)
        waitForText("Ad")
    }

    @Test
    fun newReleasesListOnlyReleasedTitlesWithTheirDates() {
        openDrawerItem("New Releases")
        waitForText("Iron Tide")
        waitForText("2024-05-17")
        // An upcoming title must stay out of New Releases.
        assertTrue(!shown("The Quiet Orbit"))
        compose.onAllNodesWithText("Iron Tide").onFirst().performClick()
        waitForState(10_000) { (viewModel.uiState.value.currentScreen as? Screen.Details)?.movie?.tmdbID == 900002L }
    }

    @Test
    fun addOnsShowTheActiveFeaturedTitlesAndFilterShows() {
        openDrawerItem("Add-ons")
        waitForText("Midnight Ferry")
        waitForText("Northbound Signal")
        // An inactive featured title must not be listed.
        assertTrue(!shown("Salt and Ember"))
        // Switching to TV Shows must drop the movies and keep the shows.
        compose.onAllNodesWithText("TV Shows").onFirst().performClick()
        waitForState(10_000) { !shown("Midnight Ferry") }
        assertTrue(shown("The Glass Orchard"))
    }

    @Test
    fun imdbRowOpensImdbBrowseWhereAPersonsNameFindsTheirTitles() {
        waitForText("Trending Movies")
        // The home list is lazy and fills in as rows load, so scrolling to the row's key is
        // retried until it succeeds.
        compose.waitUntil(20_000) {
            runCatching { compose.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey("IMDb Featured") }.isSuccess
        }
        compose.onAllNodesWithText("IMDb Featured").onFirst().performClick()
        waitForText("Northbound Signal")
        compose.onAllNodesWithContentDescription("Search").onFirst().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // IMDb's suggestions name only the person; the backend's search finds the titles, the inactive one too.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Ada Okafor")
        // The name finds both the active and the inactive titles, while a title not linked to it
        // stays absent.
        waitForText("Salt and Ember")
        waitForText("Midnight Ferry")
        assertTrue(!shown("Copper Skies"))
    }

    @Test
    fun adSlotsFollowEveryNinthTitleOnlyWhenAdsShow() {
        // Nineteen plain titles; with ads off the list keeps its size.
        val titles = (1L..19L).map { TmdbMovie(tmdbID = it, title = "T$it", overview = null, releaseDate = null, posterPath = null, backdropPath = null) }
        assertEquals(titles.size, titles.withAdPosters(false).size)
        val withAds = titles.withAdPosters(true)
        // With ads on, slots sit at 9 and 19: nine titles (0–8), a slot, nine more (10–18), a
        // slot, then the nineteenth title at 20, 21 items in all.
        assertEquals(listOf(9, 19), withAds.withIndex().filter { it.value is RailItem.Ad }.map { it.index })
        // The Content items keep every title, in the original order.
        assertEquals(titles, withAds.filterIsInstance<RailItem.Content>().map { it.movie })
    }

    // The drawer's Studios lists CompanyRepository's studios with those it finds on TMDB by id; the search field narrows them and a pick opens its titles.
    @Test
    fun studiosListFindsStudiosOnTmdbAndOpensOnesTitles() {
        openDrawerItem("Studios")
        waitForText("Marvel Studios")
        // A studio found by id arrives after the first list is shown, so the repository's flow is
        // polled before filtering.
        waitForState(30_000) { CompanyRepository.companies.value.any { it.name == "Eko Lantern Pictures" } }
        // The query is lowercase while the name is capitalised, so the filter must ignore case to
        // keep the match and drop the rest.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("lantern")
        waitForState { !shown("Marvel Studios") }
        compose.onAllNodesWithText("Eko Lantern Pictures").onFirst().performClick()
        waitForText("Lagos After Dark")
        // StudioBrowse carries the studio's id and name; the grid then holds only its one title.
        assertEquals(Screen.StudioBrowse(57, "Eko Lantern Pictures"), viewModel.uiState.value.currentScreen)
        assertEquals(listOf("Lagos After Dark"), viewModel.uiState.value.homeBrowse.movies.map { it.displayTitle })
    }

    // A title's page lists its studios; a studio's chip opens that studio's titles.
    @Test
    fun aTitlesStudioChipOpensTheStudiosTitles() {
        openDrawerItem("New Releases")
        waitForText("Iron Tide")
        compose.onAllNodesWithText("Iron Tide").onFirst().performClick()
        // The chip appears below the page's top once details load, so scrolling to it is retried
        // until it exists.
        compose.waitUntil(20_000) {
            runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Tidewater Studios")) }.isSuccess
        }
        compose.onAllNodesWithText("Tidewater Studios").onFirst().performClick()
        // The chip must open StudioBrowse for that studio's id and name, and its grid hold only
        // this title.
        waitForState { viewModel.uiState.value.currentScreen == Screen.StudioBrowse(64, "Tidewater Studios") }
        waitForText("Iron Tide")
        assertEquals(listOf("Iron Tide"), viewModel.uiState.value.homeBrowse.movies.map { it.displayTitle })
    }
}
