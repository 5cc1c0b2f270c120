/*
 * Runs one long scenario on a title's comments under a second account, so it starts the stub
 * servers and saves its own session instead of extending DemoSessionTestBase. It posts a comment
 * with a mention picked from suggestions and a GIF, then replies, likes, edits and deletes it,
 * checking each step in the UI and in the backend's stored comments. The steps depend on their
 * order: reply, like, edit and delete all act on the comment posted first. The final count of zero
 * relies on the title having no comments at the start, which the "Comments (0)" scroll checks.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The comments of a title's details page: a mention picked from suggestions, a GIF, reply, like, edit, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CommentsJobsTest {
    /**
     * The init block runs in the constructor, before the rule launches MainActivity, so the
     * session (token from the login reply, user id 4 and display name) is already saved when the
     * app starts.
     */
    init {
        StubServers.start()
        val reply = JSONObject(runBlocking { ApiClient.login("tunde", "tunde-pass-3") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), 4, "Tunde", null)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches substrings, so text inside longer labels, such as a reply banner or a timestamp
     * line, counts as shown.
     */
    private fun shown(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true))

    // The comments close the page, so what they add may lie below the screen: scroll to it before a click.
    private fun tap(text: String, index: Int = 0) {
        scrollTo(text)
        // index picks among nodes with the same label, such as the action buttons of different
        // comments; the click goes through the OnClick semantics action.
        compose.onAllNodesWithText(text)[index].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Send exists only while the input holds something to send, as the first checks of the test
     * show; it is scrolled into view, then clicked.
     */
    private fun send() {
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("Send"))
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * The cache is bypassed so every call returns the server's current top-level comments for the
     * title.
     */
    private fun stored() = JSONObject(runBlocking {
        ApiClient.request("comments.php", "GET", mapOf("media_id" to "900002", "media_type" to "movie"), bypassCache = true)
    }!!).getJSONArray("comments")

    @Test
    fun commentWithAMentionAndAGifThenReplyLikeEditDelete() {
        shown("Trending Movies")
        // The view model is looked up from the activity on each call; the deep link opens the
        // title's details.
        compose.runOnUiThread { ViewModelProvider(compose.activity)[MainViewModel::class.java].handleDeepLink("900002", "movie", false, null) }
        compose.waitUntil(15_000) { (ViewModelProvider(compose.activity)[MainViewModel::class.java].uiState.value.currentScreen as? Screen.Details)?.movie?.tmdbID == 900002L }
        shown("Iron Tide")
        scrollTo("Comments (0)")
        // With an empty input there is no Send button, and whitespace alone must not bring one
        // back.
        assertTrue(compose.onAllNodes(hasContentDescription("Send")).fetchSemanticsNodes().isEmpty())
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        assertTrue(compose.onAllNodes(hasContentDescription("Send")).fetchSemanticsNodes().isEmpty())
        compose.onNode(hasSetTextAction()).performTextClearance()
        // The partial handle brings up mention suggestions; tapping one completes the handle,
        // which the stored comment text shows below.
        compose.onNode(hasSetTextAction()).performTextInput("Watch this with @am")
        compose.onNode(hasSetTextAction()).assertIsFocused() // the editor that took over keeps the keyboard
        tap("@amaka")
        tap("GIF")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Popcorn time")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("Popcorn time"))
        compose.onNodeWithContentDescription("Popcorn time").performSemanticsAction(SemanticsActions.OnClick)
        shown("Remove GIF")
        send()
        // Waits until the server holds exactly one comment, then checks its text, GIF URL and
        // attachment type.
        compose.waitUntil(20_000) { stored().length() == 1 }
        val first = stored().getJSONObject(0)
        // The posted comment's created_at appearing on screen separates the sent comment from the
        // unsent draft.
        shown(first.getString("created_at")) // the posted comment, no longer the unsent one
        assertEquals("Watch this with @amaka", first.getString("comment_text"))
        assertEquals("https://media.giphy.example/g3/giphy.gif", first.getString("image_url"))
        assertEquals("gif", first.getString("attachment_type"))

        // Reply acts on the only comment; the banner names its author, who is this test's own
        // user.
        tap("Reply")
        shown("Replying to @tunde")
        compose.onNode(hasSetTextAction()).performTextInput("and bring popcorn")
        send()
        shown("and bring popcorn")
        tap("Like")
        shown("Liked")
        // Edit reloads the composer with the comment; its text is cleared and replaced before
        // sending.
        tap("Edit")
        shown("Editing your comment")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Watch this twice with @amaka")
        send()
        shown("Watch this twice with @amaka")
        // The reply is stored nested in its parent's replies array, and one like leaves like_count
        // at 1.
        assertEquals("and bring popcorn", stored().getJSONObject(0).getJSONArray("replies").getJSONObject(0).getString("comment_text"))
        assertEquals(1, stored().getJSONObject(0).getInt("like_count"))
        // Deleting the only top-level comment must bring both the header and the server back to
        // zero.
        tap("Delete")
        shown("Comments (0)")
        assertEquals(0, stored().length())
    }
}
