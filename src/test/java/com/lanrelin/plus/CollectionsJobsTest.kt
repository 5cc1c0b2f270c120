/*
 * Drives MainActivity under Robolectric, signed in through DemoSessionTestBase, to check
 * collection screens: the drawer's Collections list and its search, one collection's page, a title
 * page's "Part of" row, and the failure text for an id that does not load. Each test waits for the
 * home's "Trending Movies" text so the app has loaded before it navigates. It then asserts on
 * visible text and on the view model's currentScreen. Jumps the UI cannot reach directly are made
 * by calling the view model on the UI thread.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.openCollectionDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Collections and franchises through MainActivity: featured, search, one collection, and a title's "Part of" row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CollectionsJobsTest : DemoSessionTestBase() {

    /**
     * Waits for the text, then clicks the first node carrying it, so the click still works when
     * more than one node shows the same label.
     */
    private fun click(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    @Test
    fun browseFeaturedSearchAndOpenOne() {
        waitForText("Trending Movies")
        compose.onAllNodesWithContentDescription("Menu").onFirst().performClick()
        click("Collections")
        waitForText("The Lantern Saga")
        waitForText("LanreLin+ collection") // Lagos Nights is the team's own
        // Before any query the featured list must not hold this collection; it appears only once
        // text typed into the first text field turns the list into search results.
        assertFalse(compose.onAllNodesWithText("Orbit Quartet").fetchSemanticsNodes().isNotEmpty())
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("deep space")
        click("Orbit Quartet")
        waitForText("2 titles")
        // Clicking a result must both show its title count and leave the view model on that
        // collection's screen, keyed by its id as a string.
        assertEquals(Screen.CollectionDetailsScreen("87003"), viewModel.uiState.value.currentScreen)
        click("Star Relay")
        // Opening a member title must land on Details for that movie id; waitForState idles the
        // main looper so the navigation posted there can run.
        waitForState(10_000) { (viewModel.uiState.value.currentScreen as? Screen.Details)?.movie?.tmdbID == 910004L }
    }

    @Test
    fun titlePageShowsItsCollectionsAndOpensOne() {
        waitForText("Trending Movies")
        // navigateTo is called on the UI thread because it changes state the composition reads;
        // only id and title are given, so the page must fetch its collections from the id.
        compose.runOnUiThread {
            viewModel.navigateTo(Screen.Details(TmdbMovie(900001, "The Lantern Keeper", overview = null, releaseDate = null, posterPath = null, backdropPath = null)))
        }
        waitForText("Part of")
        click("The Lantern Saga")
        waitForText("Spirit Lanterns")
        // The button lies below the collection's titles, so it is scrolled into view before the
        // click.
        compose.onAllNodesWithText("View The Lantern Saga").onFirst().performScrollTo().performClick()
        waitForText("2 titles")
        assertEquals(Screen.CollectionDetailsScreen("87001"), viewModel.uiState.value.currentScreen)
    }

    @Test
    fun unknownCollectionSaysItCouldNotLoad() {
        waitForText("Trending Movies")
        // An id that does not load must end on the error text rather than a blank or endless
        // loading screen.
        compose.runOnUiThread { viewModel.openCollectionDetails("87999") }
        waitForText("Couldn't load collection")
    }
}
