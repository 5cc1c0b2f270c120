/*
 * Drives MainActivity under Robolectric on a fixed phone-sized screen, starting from the logged-in
 * session DemoSessionTestBase provides, and checks both what the screens show and the view model
 * state. One test goes from the side menu to the popular people list, filters it by a typed query,
 * opens a profile, and then opens a title from its filmography. Another toggles a title's like
 * count up and back down. The last opens an unknown actor id directly and expects the error
 * screen.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.openActor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Actors and likes through MainActivity: popular stars, a search, a profile with awards and filmography; a title's like. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ActorsJobsTest : DemoSessionTestBase() {

    /**
     * Taps the first node whose text matches exactly; onFirst fails when nothing matches, so each
     * call comes after a wait for that text.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    @Test
    fun popularStarsSearchOpensAProfileWithAwardsAndFilmography() {
        waitForText("Trending Movies")
        compose.onAllNodesWithContentDescription("Menu").onFirst().performClick()
        waitForText("Popular Stars")
        click("Popular Stars")
        waitForText("Kenji Mori")
        waitForText("Elena Ward")
        compose.onAllNodesWithContentDescription("Search People").onFirst().performClick()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("ward")
        // Typing filters the list; waiting until the other name is gone makes the next tap hit the
        // filtered result, not the unfiltered list.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Kenji Mori").fetchSemanticsNodes().isEmpty() }
        click("Elena Ward")
        waitForText("Born 1991-06-30 in Bristol, England, UK")
        waitForText("Won: Harbour Film Festival Award for Best Actress (2024)")
        waitForText("Nominated: Screen Guild Award for Outstanding Performance (2022)")
        waitForText("Harbor Lights (2021) as Nell Carver")
        // The backend's actor_profile.php answered for the same actor.
        waitForState(10_000) { viewModel.uiState.value.selectedActorServerDetails?.id == 7003 }
        click("Iron Tide (2024) as Captain Rhee")
        // The tapped filmography entry must switch the current screen to Details for that title,
        // read from the state rather than from text.
        waitForState(10_000) { (viewModel.uiState.value.currentScreen as? Screen.Details)?.movie?.tmdbID == 900002L }
    }

    @Test
    fun likingATitleOnItsPageCountsTheLike() {
        waitForText("Iron Tide")
        click("Iron Tide")
        waitForText("Like · 0")
        // The label changes with the state, so each tap finds the button by its new text, and a
        // second tap takes the count back to zero.
        click("Like · 0")
        waitForText("Liked · 1")
        click("Liked · 1")
        waitForText("Like · 0")
    }

    @Test
    fun unknownActorShowsTheErrorWithRetry() {
        waitForText("Trending Movies")
        // openActor is called on the UI thread with an id no list shows, to reach the failure path
        // directly.
        compose.runOnUiThread { viewModel.openActor(424242, "Nobody Known") }
        waitForText("HTTP 404")
        waitForText("Retry")
        waitForText("Nobody Known")
        // On failure the server details stay null, while the name passed in is still shown.
        assertEquals(null, viewModel.uiState.value.selectedActorServerDetails)
    }
}
