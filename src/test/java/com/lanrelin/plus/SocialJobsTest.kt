/*
 * Drives the signed-in app through Robolectric and Compose test rules to check social features end
 * to end against the servers StubServers starts: notifications, messages, title and short-drama
 * comments, My activity, moderation of reported comments and a local reminder push. Most tests
 * wait for the home screen's "Trending Movies" text, act through the UI, then confirm the
 * backend's state with uncached GET requests through ApiClient. ReportedCommentTestBase builds its
 * fixture in its constructor: amaka posts, demo reports, and the moderator's session is saved
 * before the compose rule launches MainActivity, so the app opens as the moderator.
 * ApiClient.token is one shared value, so a test that reads as another user swaps it and puts it
 * back.
 */
package com.lanrelin.plus

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.activity.compose.setContent
import com.lanrelin.plus.ui.screens.CommentsSection
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config

/** Comments, moderation, my activity, notifications, messages, pushes, as a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SocialJobsTest : DemoSessionTestBase(StandardTestDispatcher()) {

    /**
     * Sends a GET with bypassCache = true so each poll sees the server's current state, not an
     * earlier cached reply; the !! makes a null reply fail the test at once.
     */
    private fun fresh(endpoint: String, params: Map<String, Any?>) =
        runBlocking { ApiClient.request(endpoint, "GET", params, bypassCache = true) }!!

    @Test
    fun notificationsInboxMarksAllReadAndDeletes() {
        waitForText("Trending Movies", substring = true, ms = 30_000)
        compose.onNodeWithContentDescription("Notifications").performClick()
        waitForText("Welcome to LanreLin+", substring = true)
        compose.onNodeWithText("Mark all read").performClick()
        // Polls with the unread filter until the server lists no unread notifications, so the test
        // proves Mark all read reached the backend and did not only change the list.
        waitForState(10_000) { JSONArray(fresh("notifications.php", mapOf("unread" to 1))).length() == 0 }
        // Delete in the Options menu empties the inbox, as the empty-state text below confirms on
        // screen before the server is checked.
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitForText("No notifications yet", substring = true)
        // The list empties at once; the DELETE reaches the backend just after.
        waitForState(10_000) { JSONArray(fresh("notifications.php", mapOf("limit" to 20))).length() == 0 }
    }

    @Test
    fun collabInvitePushOpensTheSharedFolders() {
        waitForText("Trending Movies", substring = true, ms = 30_000)
        // What LanreLinMessagingService puts on a collab invite's tap.
        val tap = Intent(compose.activity, MainActivity::class.java).putExtra("screen", "library")
        // onNewIntent is not public on Activity, so reflection with isAccessible reaches
        // MainActivity's own override and delivers the tap to the running activity, as a push tap
        // would, instead of starting a new one.
        compose.runOnUiThread { MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(compose.activity, tap) }
        // A "library" screen extra from a collab invite must land on Screen.Collab.
        compose.waitUntil(10_000) { viewModel.uiState.value.currentScreen == Screen.Collab }
    }

    @Test
    fun messagesOpenMarksReadAndLinkOpensOutside() {
        waitForText("Trending Movies", substring = true, ms = 30_000)
        // Opens messages through the view model directly rather than through navigation in the UI.
        compose.runOnUiThread { viewModel.openMessages() }
        waitForText("Maintenance on Sunday", substring = true)
        compose.onNodeWithText("New: shared folders").performClick()
        // With unread = 1, the reply's unread_count reaching 1 shows that opening the message was
        // recorded on the server.
        compose.waitUntil(10_000) {
            JSONObject(fresh("messages.php", mapOf("limit" to 50, "unread" to 1))).getInt("unread_count") == 1
        }
        compose.onNodeWithText("Learn more").performClick()
        // Robolectric records activities started from the application instead of launching them;
        // the next one must be the VIEW intent for the message's link.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Only the path's end is checked, so the link's host is not part of the rule.
        assertTrue(opened.dataString!!.endsWith("/news/shared-folders"))
    }

    @Test
    fun commentOnATitlePostsRepliesLikesEditsAndDeletes() {
        waitForText("Trending Movies", substring = true, ms = 30_000)
        // Details (another part) hosts the comments section; here it is shown alone in the running app.
        compose.runOnUiThread { compose.activity.setContent { CommentsSection("1001", "movie") } }
        // Title 1001 starts with no comments, so every later count is known.
        waitForText("Comments (0)", substring = true)
        // No Send button while the input is empty, so an empty comment can't be posted.
        assertTrue(compose.onAllNodesWithContentDescription("Send").fetchSemanticsNodes().isEmpty())
        compose.onNode(hasSetTextAction()).performTextInput("Loved the ending")
        compose.onNodeWithContentDescription("Send").performClick()
        // Waits for the server to hold exactly one top-level comment for movie 1001.
        waitForState { JSONObject(fresh("comments.php", mapOf("media_id" to "1001", "media_type" to "movie"))).getJSONArray("comments").length() == 1 }
        // Reads the stored comment's created_at and waits for that exact string on screen, so the
        // timestamp must be shown as the server returns it.
        waitForText(JSONObject(fresh("comments.php", mapOf("media_id" to "1001", "media_type" to "movie"))).getJSONArray("comments").getJSONObject(0).getString("created_at"))
        compose.onNodeWithText("Like").performClick()
        waitForText("Liked")
        compose.onNodeWithText("Reply").performClick()
        // Reply marks the input with the author's handle; demo replies to its own comment here.
        waitForText("Replying to @demo", substring = true)
        compose.onNode(hasSetTextAction()).performTextInput("@demo agreed")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("agreed", substring = true)
        // [0] picks the first Edit on screen; the stored text checked below shows it edited the
        // top-level comment, not the reply.
        compose.onAllNodesWithText("Edit")[0].performClick()
        // Editing reuses the same input, so it is cleared before the new text is typed.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Loved the ending, twice")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("Loved the ending, twice", substring = true)
        // One uncached read checks both the like (like_count 1) and the reply, nested under the
        // first comment's replies.
        val stored = JSONObject(fresh("comments.php", mapOf("media_id" to "1001", "media_type" to "movie"))).getJSONArray("comments")
        assertEquals(1, stored.getJSONObject(0).getInt("like_count"))
        assertEquals("@demo agreed", stored.getJSONObject(0).getJSONArray("replies").getJSONObject(0).getString("comment_text"))
        // Deleting the top-level comment brings the header back to Comments (0), so its reply no
        // longer counts either.
        compose.onAllNodesWithText("Delete")[0].performClick()
        waitForText("Comments (0)", substring = true)
    }

    // A title comment is shared as text, and a tap on its author shows who wrote it.
    @Test
    fun aTitleCommentIsSharedAndATapOnItsAuthorShowsWhoWroteIt() {
        waitForText("Trending Movies", substring = true, ms = 30_000)
        // Uses title 1002 so this comment is kept apart from the one the previous test posts on
        // 1001.
        compose.runOnUiThread { compose.activity.setContent { CommentsSection("1002", "movie") } }
        compose.onNode(hasSetTextAction()).performTextInput("See it twice")
        compose.onNodeWithContentDescription("Send").performClick()
        // Share appears once the posted comment is listed.
        waitForText("Share")
        compose.onNodeWithText("Share").performClick()
        // Share goes through the system chooser; the intent carrying the text sits in its
        // EXTRA_INTENT, read through the deprecated getParcelableExtra overload.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text follows the form: Comment by @handle: "text" on LanreLin, so "See it
        // twice" by demo gives the string below.
        assertEquals("Comment by @demo: \"See it twice\" on LanreLin", sent.getStringExtra(Intent.EXTRA_TEXT))
        // The author is shown by display name; tapping it must show the @demo handle.
        compose.onNodeWithText("Demo Viewer").performClick()
        waitForText("@demo")
        // Demo's other lists (my activity) in this class's later tests don't get this comment.
        runBlocking { ApiClient.deleteComment(JSONObject(fresh("comments.php", mapOf("media_id" to "1002", "media_type" to "movie"))).getJSONArray("comments").getJSONObject(0).getInt("id")) }
    }

    @Test
    fun myCommentsListsLikesAndEditsAndDeletes() {
        waitForText("Trending Movies", substring = true, ms = 30_000)
        // Posts and likes a tv comment through ApiClient rather than the UI, so only My activity's
        // screens are under test; the id comes from the reply's comment object.
        val posted = JSONObject(runBlocking { ApiClient.postComment("1002", "tv", "Season two was better") }!!).getJSONObject("comment").getInt("id")
        runBlocking { ApiClient.likeComment(posted) }
        // More than one node can read Settings; the first is clicked.
        compose.onAllNodesWithText("Settings")[0].performClick()
        waitForText("My activity")
        compose.onNodeWithText("My activity").performClick()
        waitForText("Season two was better", substring = true)
        compose.onNodeWithText("tv 1002").assertExists() // a top-level comment, not "Reply to @null"
        // The Liked tab lists comments demo liked, shown with their author's handle.
        compose.onNodeWithText("Liked").performClick()
        waitForText("@demo", substring = true)
        compose.onNodeWithText("My comments").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Season two was much better")
        // Edits in My activity are saved with Save, not with the comments section's Send.
        compose.onNodeWithText("Save").performClick()
        waitForText("Season two was much better", substring = true)
        compose.onNodeWithText("Delete").performClick()
        // Delete here asks for confirmation; nothing is removed until Confirm delete.
        compose.onNodeWithText("Confirm delete").performClick()
        waitForText("Nothing here yet", substring = true)
        // Confirms on the server that demo has no comments left under mode=comments.
        assertEquals(0, JSONObject(fresh("myactivity.php", mapOf("mode" to "comments"))).getJSONArray("comments").length())
    }

    @Test
    fun myActivityListsADramaCommentAndDeletesItThere() {
        waitForText("Trending Movies", substring = true, ms = 30_000)
        // Posts demo's comment on drama rs103 from the reelshort source, outside the UI.
        runBlocking { ApiClient.postShortDramaComment("rs103", "Episode two hooked me", "reelshort") }
        compose.onAllNodesWithText("Settings")[0].performClick()
        waitForText("My activity")
        compose.onNodeWithText("My activity").performClick()
        waitForText("Episode two hooked me")
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Confirm delete").performClick()
        waitForText("Nothing here yet", substring = true)
        // Deleted through the short-drama endpoint, as its source asks.
        assertEquals(0, JSONObject(fresh("short_drama_comments.php", mapOf("drama_id" to "rs103", "source" to "reelshort"))).getJSONArray("comments").length())
    }
}

/**
 * A comment that amaka posts through [post] and demo reports (in [table]), with the moderator's session saved for the
 * app's start; [hideFromTheQueue] takes it from the admin's inbox to the moderation queue and hides it there.
 */
abstract class ReportedCommentTestBase(table: String, post: suspend () -> String?) {
    /**
     * Demo's token, kept so subclasses can read as an ordinary user while the app runs as the
     * moderator.
     */
    protected val demoToken: String

    /**
     * The order matters: amaka must post before demo can report the comment, and the moderator's
     * session is saved last so it is the one the app restores; ApiClient.token is left holding the
     * moderator's token.
     */
    init {
        StubServers.start()
        // Logs in, sets ApiClient.token to the new token and returns it, so each later call in the
        // constructor acts as that user.
        fun signIn(user: String, password: String) = JSONObject(runBlocking { ApiClient.login(user, password) }!!).getString("token").also { ApiClient.token = it }
        signIn("amaka", "amaka-pass-2")
        // post runs as amaka; the id demo reports is read from the reply's comment object.
        val commentId = JSONObject(runBlocking { post() }!!).getJSONObject("comment").getInt("id")
        demoToken = signIn("demo", "demo-pass-1")
        // table is passed through from the subclass: "comments" for a title comment,
        // "short_drama_comments" for a drama one.
        runBlocking { ApiClient.reportComment(commentId, table, "spam") }
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(signIn("moderator", "mod-pass-3"), 3, "Site Moderator", null)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    protected fun hideFromTheQueue(text: String) {
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Trending Movies").fetchSemanticsNodes().isNotEmpty() }
        // The admin flag must be up before the inbox is opened, since the report item is checked
        // as the admin's notification.
        compose.waitUntil(20_000) { UserDataStore.isAdmin }
        // The report reached the admin's inbox; its item opens the moderation queue.
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Comment report").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Comment report").performClick()
        // Exactly one pending report: the one demo made in the constructor.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("1 pending reports").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Hide comment").performClick()
        // Hiding resolves the report, so the pending count falls to 0.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("0 pending reports").fetchSemanticsNodes().isNotEmpty() }
    }
}

/** A short drama's comment reported by one user reaches the admins' inboxes and the moderation queue, where it is hidden. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShortDramaReportJobsTest : ReportedCommentTestBase("short_drama_comments", { ApiClient.postShortDramaComment("rs103", "Free coins at my page", "reelshort") }) {
    @Test
    fun aReportedDramaCommentIsHiddenFromTheQueue() {
        hideFromTheQueue("Free coins at my page")
        // Hidden from users (an admin still sees it).
        val modToken = ApiClient.token
        ApiClient.token = demoToken
        val left = JSONObject(runBlocking { ApiClient.request("short_drama_comments.php", "GET", mapOf("drama_id" to "rs103", "source" to "reelshort"), bypassCache = true) }!!)
        ApiClient.token = modToken
        assertEquals(0, left.getJSONArray("comments").length())
    }
}

/** A comment reported by one user is hidden by an admin from the moderation queue. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SocialModerationJobsTest : ReportedCommentTestBase("comments", { ApiClient.postComment("1003", "movie", "Buy cheap followers here") }) {
    @Test
    fun adminSeesThePendingCountAndHidesAReportedComment() {
        hideFromTheQueue("Buy cheap followers here")
        // Fetches movie 1003's comments uncached and expects none listed after the hide.
        val left = JSONObject(runBlocking { ApiClient.request("comments.php", "GET", mapOf("media_id" to "1003", "media_type" to "movie"), bypassCache = true) }!!)
        assertEquals(0, left.getJSONArray("comments").length())
    }
}

/** Short-drama comments: demo's comment is reported, hidden and, through the snackbar's UNDO, shown again by the moderator, signed in as such. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShortDramaModerationJobsTest : DemoSessionTestBase(StandardTestDispatcher()) {
    /**
     * Demo's token, used by seenByDemo to read as the comment's author.
     */
    private val demoToken: String

    // The base class signed demo in; the app starts as the moderator instead.
    init {
        fun signIn(user: String, password: String) = JSONObject(runBlocking { ApiClient.login(user, password) }!!).getString("token").also { ApiClient.token = it }
        demoToken = signIn("demo", "demo-pass-1")
        // Demo's comment, the one the moderator reports, hides and brings back.
        runBlocking { ApiClient.postShortDramaComment("rs103", "Too slow for me", "reelshort") }
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(signIn("moderator", "mod-pass-3"), 3, "Site Moderator", null)
    }

    /**
     * Swaps in demo's token for one uncached request and restores the moderator's before
     * returning, so the app's own calls keep the moderator's token; the check is a substring
     * search of the raw reply, and a null reply counts as not seen.
     */
    private fun seenByDemo(): Boolean {
        val modToken = ApiClient.token
        ApiClient.token = demoToken
        val list = runBlocking { ApiClient.request("short_drama_comments.php", params = mapOf("drama_id" to "rs103", "source" to "reelshort"), bypassCache = true) }
        ApiClient.token = modToken
        return "Too slow for me" in list.orEmpty()
    }

    @Test
    fun moderatorReportsHidesAndUnhidesADramaComment() {
        openDrama("My Secret Alpha", 4, watch = true)
        compose.onNodeWithText("Comments").performClick()
        waitForText("Too slow for me")
        // Waiting for Hide as well confirms the moderator's controls are on the comment before any
        // is used.
        waitForText("Hide")
        compose.onNodeWithText("Report").performClick()
        waitForText("Report this comment") // the report is asked for first: nothing is sent before the sheet's Report
        // No toast yet shows no report was sent by the first Report tap.
        assertTrue(ShadowToast.shownToastCount() == 0)
        // Two nodes read Report; only the one inside the dialog sends it.
        compose.onNode(hasText("Report") and hasAnyAncestor(isDialog())).performClick()
        waitForState { ShadowToast.getTextOfLatestToast() == "Thanks \u2014 a moderator will review this comment" }
        compose.onNodeWithText("Hide").performClick()
        waitForText("UNDO")
        // Polled until the hide reaches the server and demo's read no longer includes the comment.
        waitForState { !seenByDemo() }
        compose.onNodeWithText("UNDO").performClick()
        // UNDO must restore the comment on the server, not only on screen.
        waitForState { seenByDemo() }
    }
}

/** "Remind me later" comes back as the notification it was given, opening the title. */
@RunWith(RobolectricTestRunner::class)
class SocialPushJobsTest {
    @Test
    fun laterPushPostsTheReminderItCarries() {
        val app = RuntimeEnvironment.getApplication()
        // Calls NotificationReceiver.onReceive directly with the action string it handles, so no
        // broadcast or alarm is needed.
        val intent = Intent(app, com.lanrelin.plus.notifications.NotificationReceiver::class.java).apply {
            action = "com.lanrelin.plus.ACTION_TRIGGER_LATER_PUSH"
            putExtra("title", "Iron Tide is out")
            putExtra("message", "Watch it tonight")
            putExtra("mediaId", "1001")
        }
        com.lanrelin.plus.notifications.NotificationReceiver().onReceive(app, intent)
        val manager = app.getSystemService(android.app.NotificationManager::class.java)
        // single() fails unless exactly one notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Iron Tide is out", posted.extras.getString(androidx.core.app.NotificationCompat.EXTRA_TITLE))
        // Robolectric's shadow of the content PendingIntent exposes the intent it wraps: the
        // mediaId extra must come back as media_id, aimed at MainActivity.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals("1001", opens.getStringExtra("media_id"))
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
    }
}
