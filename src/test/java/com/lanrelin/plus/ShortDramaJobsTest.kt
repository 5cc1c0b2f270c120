/*
 * Drives the Shorts section as the signed-in user: browsing, language switching, search, detail,
 * playback, comments, a beta list and bulk download. It uses openDrama, waitForText and
 * waitForState inherited from the base class. Server-side effects such as favourites, recently
 * watched entries and comment replies are confirmed by calling the endpoints with bypassCache, so
 * polling sees fresh server data each time rather than a cached reply.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso.pressBack
import com.lanrelin.plus.data.ApiClient
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Short dramas and clips, used the way a signed-in viewer does, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShortDramaJobsTest : DemoSessionTestBase() {

    /**
     * The first Shorts node is clicked because the label may match more than once. The wait is for
     * a title from the default English catalogue.
     */
    private fun openShorts() {
        waitForText("Shorts")
        compose.onAllNodesWithText("Shorts").onFirst().performClick()
        waitForText("The Billionaire's Hidden Heir")
    }

    @Test
    fun browseShortsSwitchLanguageAndSearch() {
        openShorts()
        // The "es" chip switches the catalogue language, which is why a Spanish title replaces the
        // English one.
        compose.onNodeWithText("es").performClick()
        waitForText("El Heredero Oculto")
        compose.onNodeWithContentDescription("Search").performClick()
        // The search field is found as the only node with a set-text action, not by label.
        compose.onNode(hasSetTextAction()).performTextInput("amor")
        waitForText("Amor Tras la Tormenta")
    }

    @Test
    fun openDramaDetailAndAddToMyList() {
        openDrama("Love After the Storm", 5)
        waitForText("Two rival storm chasers are stranded together for one long night.")
        // After My List is tapped, the server's favourites are polled until they contain rs102. A
        // null reply counts as an empty list, so polling continues instead of throwing.
        compose.onNodeWithContentDescription("My List").performClick()
        compose.waitUntil(10_000) {
            val list = JSONArray(runBlocking { ApiClient.request("short_drama_favorites.php", bypassCache = true) } ?: "[]")
            (0 until list.length()).any { list.getJSONObject(it).getString("drama_id") == "rs102" }
        }
        assertTrue(compose.onAllNodesWithContentDescription("Share").fetchSemanticsNodes().isNotEmpty())
    }

    /**
     * A null reply parses as an empty array, so callers inside a wait just retry.
     */
    private fun serverList(endpoint: String): JSONArray =
        JSONArray(runBlocking { ApiClient.request(endpoint, bypassCache = true) } ?: "[]")

    @Test
    fun playEpisodeOneThenMoveToTwo() {
        openDrama("My Secret Alpha", 4, watch = true)
        // watched(n) waits until the server's recently watched list holds rs103 at episode n. It
        // is used for 1, and for 2 after Next.
        val watched = { episode: Int ->
            waitForState {
                val list = serverList("short_drama_recently_watched.php")
                (0 until list.length()).any { list.getJSONObject(it).let { w -> w.getString("drama_id") == "rs103" && w.getInt("episode") == episode } }
            }
        }
        watched(1)
        compose.onNodeWithText("Next episode").performClick()
        waitForText("EP 2 / 4")
        watched(2)
    }

    @Test
    fun commentLikeEditAndRate() {
        openDrama("Return of the Exiled Queen", 6, watch = true)
        compose.onNodeWithText("Comments").performClick()
        waitForText("Comments (0)")
        // Send is only shown once the input has text, so the empty field exposes no Send node.
        assertTrue(compose.onAllNodesWithContentDescription("Send").fetchSemanticsNodes().isEmpty()) // empty: nothing to send
        compose.onNode(hasSetTextAction()).performTextInput("Great first episode!")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("Great first episode!")
        // Like changes to Liked. Edit puts the comment back into the field, and the replacement
        // plus Send stores the edited text.
        compose.onNodeWithText("Like").performClick()
        waitForText("Liked")
        compose.onNodeWithText("Edit").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Great first episode! Can't wait for more.")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("Great first episode! Can't wait for more.")
        compose.onNodeWithContentDescription("Rate 4").performClick()
        // A single rating of 4 gives an average of 4.0 over a count of 1. The comment total is
        // also expected to read 1.
        waitForText("Rating 4.0 (1)")
        waitForText("Comments (1)")
    }

    // The comment input offers the formatting help.
    @Test
    fun commentInputOpensTheFormattingHelp() {
        openDrama("Love After the Storm", 5, watch = true)
        compose.onNodeWithText("Comments").performClick()
        waitForText("Comments (0)")
        compose.onNodeWithContentDescription("Formatting help").performClick()
        waitForText("Comment Formatting & Tools ❔")
        waitForText("Clickable Button Link")
    }

    // A drama comment is answered from its Reply, and the reply is listed under it.
    @Test
    fun aDramaCommentIsAnsweredAndTheReplyListedUnderIt() {
        openDrama("My Secret Alpha", 4, watch = true)
        compose.onNodeWithText("Comments").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Who is the alpha?")
        compose.onNodeWithContentDescription("Send").performClick()
        // Reply appears only once the posted comment is listed. The banner text confirms which
        // comment is being answered.
        waitForText("Reply")
        compose.onNodeWithText("Reply").performClick()
        waitForText("Replying to @demo")
        compose.onNode(hasSetTextAction()).performTextReplacement("@demo the heir, surely")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("@demo the heir, surely")
        // The server must nest the answer as the first reply of the first comment, not store it as
        // a new top-level comment.
        val comments = JSONObject(runBlocking { ApiClient.getShortDramaComments("rs103", "reelshort") }!!).getJSONArray("comments")
        assertEquals("@demo the heir, surely", comments.getJSONObject(0).getJSONArray("replies").getJSONObject(0).getString("comment_text"))
        // A larger top in root coordinates means lower on screen, so the reply must be drawn below
        // its parent.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("@demo the heir, surely") > top("Who is the alpha?"))
    }

    @Test
    fun betaSeeAllListsTheCustomDramas() {
        openShorts()
        // Picks the first vertical scroll container that supports scrolling to a node and scrolls
        // until See all is composed, since it starts off screen.
        compose.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst()
            .performScrollToNode(hasText("See all"))
        compose.onNodeWithText("See all").performClick()
        waitForText("Kigali Nights")
        waitForText("The Last Letter")
        compose.onNodeWithText("Kigali Nights").performClick()
        waitForText("Chapters (3)")
    }

    // A drama watched in English, reopened after switching to Spanish: its episodes come from the English catalogue.
    @Test
    fun episodesFallBackToEnglishWhenTheLanguageHasNone() {
        openDrama("Love After the Storm", 5, watch = true)
        // Two backs return to the Shorts home, where the drama just watched is listed under
        // Continue Watching.
        pressBack()
        pressBack()
        waitForText("Continue Watching")
        compose.onNodeWithText("es").performClick()
        waitForText("El Heredero Oculto")
        compose.onAllNodesWithText("Love After the Storm").onFirst().performClick()
        // The notice and "Chapters (5)" show that the Spanish catalogue had no episodes and the
        // English list of 5 was used instead.
        waitForText("Episodes unavailable in ES. Continuing in English.")
        waitForText("Chapters (5)")
    }

    // Bulk download: a free viewer choosing an episode from 4 up must go through the ad first.
    @Test
    fun bulkDownloadPastEpisodeThreeShowsTheAdForAFreeViewer() {
        openDrama("Love After the Storm", 5)
        compose.onNodeWithText("Bulk Download").performClick()
        waitForText("Download Love After the Storm")
        // Only a "4" inside the dialog is clicked, so other nodes showing 4 elsewhere on screen
        // are not matched.
        compose.onAllNodes(hasText("4") and hasAnyAncestor(isDialog())).onFirst().performClick()
        compose.onNodeWithText("Download (1)").performClick()
        waitForText("Open our sponsor's page to unlock this download.")
        compose.onNodeWithText("Open ad").performClick()
        // Opening the ad leads to a Continue step before the download can proceed.
        waitForText("Continue")
    }
}
