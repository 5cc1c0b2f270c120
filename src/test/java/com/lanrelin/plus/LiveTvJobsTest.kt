/*
 * Exercises the Live TV tab through MainActivity under Robolectric. It covers channel filters and
 * device-kept favourites for a guest, then details, rating, playback, server favourites and chat
 * for a signed-in user, and a chat post by a freshly registered account. LiveTvTestBase holds the
 * shared compose rule and wait, click, scroll and server-read helpers. Each subclass prepares or
 * clears the session in its constructor, which runs before the rule launches the activity, so the
 * app starts already signed in or out. Assertions pair what the screen shows with what the
 * StubServers backend returns when read with caching bypassed.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.stubs.StubServers
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The helpers of the Live TV job tests: open the tab, wait for texts, read the stand-in's lists. */
abstract class LiveTvTestBase {
    /**
     * Declared in the base class so every subclass gets a fresh MainActivity per test, launched
     * after the subclass constructor has set up the session.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Fetched on each call; ViewModelProvider returns the activity's single MainViewModel.
     */
    protected fun viewModel() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /**
     * Waits up to 20 s for a node with this text. With substring = true, a node whose text only
     * contains it also counts, as when a programme name sits inside a longer line.
     */
    protected fun shown(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits up to 20 s until no node has exactly this text, for example a channel removed by a
     * filter.
     */
    protected fun gone(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * onNodeWithText fails when no node or more than one node matches, so labels clicked through
     * this must be unique on screen.
     */
    protected fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Waits for the label, then clicks the first of possibly several nodes labelled "Live TV";
     * "Harbor News" appearing marks the channel list as loaded.
     */
    protected fun openLiveTv() {
        shown("Live TV")
        compose.onAllNodesWithText("Live TV")[0].performClick()
        shown("Harbor News")
    }

    /**
     * Rows of a lazy list that are off screen are not in the tree, so the first scrollable
     * container is scrolled until the text is composed; the node is returned for a click.
     */
    protected fun scrollTo(text: String): SemanticsNodeInteraction {
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /**
     * Requests the endpoint with the cache bypassed and returns the JSON string array under key as
     * a list in server order; a null reply throws at !!.
     */
    protected fun serverIds(endpoint: String, key: String) = runBlocking {
        val arr = JSONObject(ApiClient.request(endpoint, "GET", bypassCache = true)!!).getJSONArray(key)
        (0 until arr.length()).map { arr.getString(it) }
    }
}

/** Live TV through MainActivity against the stand-ins, as a guest. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveTvJobsTest : LiveTvTestBase() {
    /**
     * Guest setup: stored user data is cleared and the API token dropped, so no favourites or
     * session carry over from an earlier test in the JVM.
     */
    init {
        StubServers.start()
        UserDataStore.clear()
        ApiClient.token = null
    }

    @Test
    fun guestFiltersByCategoryCountryAndOnlineAndKeepsFavoritesOnTheDevice() {
        openLiveTv()
        // The category filter alone: News hides the sports channel.
        click("News")
        gone("GoalLine Sports")
        // Country on top of News leaves only the UK news channel.
        click("UK")
        shown("Metro News")
        gone("Harbor News")
        // Category and country go back to all, then Live now keeps only channels currently live,
        // which drops Toonville but keeps GoalLine Sports.
        click("All categories")
        click("Global")
        click("Live now")
        shown("GoalLine Sports")
        gone("Toonville")
        // All clears the live filter; the search then narrows the list to the Lagos channel, so
        // the single "☆ Save" button belongs to it.
        click("All")
        compose.onNodeWithText("Search channels").performTextReplacement("Lagos")
        gone("Harbor News")
        click("☆ Save")
        shown("★ Saved")
        // Clearing the search leaves the Favorites filter alone deciding what shows.
        compose.onNodeWithText("Search channels").performTextReplacement("")
        click("Favorites")
        shown("Lagos Daily News")
        gone("Harbor News")
        // For a guest the favourite is kept only on the device, under the channel's id.
        assertTrue("LagosNews.ng" in UserDataStore.localTvFavorites)
    }

    @Test
    fun aChannelLiveOnIptvOrgListsItsStream() {
        openLiveTv()
        // Only live channels stay listed, and the target row may be below the fold, hence the
        // scroll.
        click("Live now")
        scrollTo("Rhythm Music").performClick()
        shown("Play Rhythm Music · 480p")
    }

    @Test
    fun guestRatingAsksForLogin() {
        openLiveTv()
        // The channel starts with a single 5.0 rating; a guest's star tap leads to the Login
        // screen instead of storing a rating.
        click("GoalLine Sports")
        shown("★ 5.0 (1 ratings)")
        click("1★")
        compose.waitUntil(10_000) { viewModel().uiState.value.currentScreen == Screen.Login }
    }
}

/** Live TV through MainActivity as a signed-in user, the session restored at the start. */
// Native graphics: a tap on a chat message's title tag finds the tag from the real text layout.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveTvSignedInJobsTest : LiveTvTestBase() {
    init {
        StubServers.start()
        // Logs in and saves the returned token with user id 1 before the activity starts, so the
        // app opens with a restored session.
        val reply = JSONObject(runBlocking { ApiClient.login("demo", "demo-pass-1") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), 1, "Demo", null)
    }

    @Test
    fun signedInUserOpensAChannelRatesItPlaysItAndFindsItInRecent() {
        openLiveTv()
        // The channel starts at one rating of 4; adding a 5 gives (4 + 5) / 2 = 4.5 over 2
        // ratings, as the later wait expects.
        click("Harbor News")
        shown("Play HD · 1080p")
        shown("Morning Brief", substring = true)
        shown("★ 4.0 (1 ratings)")
        click("5★")
        shown("★ 4.5 (2 ratings)")
        click("Play HD · 1080p")
        compose.waitUntil(10_000) { viewModel().uiState.value.currentScreen is Screen.LiveTVPlayer }
        // The player screen shows a line holding both "CH " and the channel name.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("CH ", substring = true) and hasText("Harbor News", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Two goBack calls lead from the player to the channel and then to the list where the
        // Recent filter sits.
        compose.runOnUiThread { viewModel().goBack(); viewModel().goBack() }
        click("Recent")
        shown("Harbor News")
        gone("GoalLine Sports")
        // The server's recently watched list must put this channel first.
        compose.waitUntil(10_000) { serverIds("tv_recently_watched.php", "recently_watched_ids").firstOrNull() == "HarborNews.us" }
    }

    @Test
    fun signedInFavoritesGoToTheServerNotTheDevice() {
        openLiveTv()
        // Searching narrows the list to the Metro channel, so its "☆ Save" is the only one.
        compose.onNodeWithText("Search channels").performTextReplacement("Metro")
        gone("Harbor News")
        click("☆ Save")
        shown("★ Saved")
        compose.waitUntil(10_000) { "MetroNews.uk" in serverIds("tv_favorites.php", "favorite_ids") }
        // Signed in, the favourite goes only to tv_favorites.php and the device's set stays
        // without it.
        assertFalse("MetroNews.uk" in UserDataStore.localTvFavorites)
    }

    // A message shows its markup as formatting (here a title tag, shown as the title), and the tag opens the title.
    @Test
    fun chatMessageShowsItsTitleTagWhichOpensTheTitle() {
        openLiveTv()
        click("GoalLine Sports")
        shown("Chat")
        click("Chat")
        // The markup carries id 900002, the same id the final wait expects the Details screen to
        // show.
        compose.onNode(hasSetTextAction()).performTextReplacement("{{MENTION|900002|1|Iron Tide}}")
        send()
        // Non-null once the server holds a first comment for the channel, meaning the post was
        // stored.
        compose.waitUntil(20_000) { stored("GoalLine.us") != null }
        shown(stored("GoalLine.us")!!.getString("created_at")) // the posted message, no longer the unsent one
        // Scrolls the rendered tag text into the tree; tapping it must navigate to Details for
        // that id.
        scrollTo("Iron Tide").performClick()
        compose.waitUntil(20_000) { (viewModel().uiState.value.currentScreen as? Screen.Details)?.movie?.tmdbID == 900002L }
    }

    /**
     * Returns the first comment of the channel's list as getTvComments gives it, or null when the
     * list is empty; the default channel is the one the chat test uses.
     */
    private fun stored(channel: String = "Pitchside.ng") = runBlocking { JSONObject(ApiClient.getTvComments(channel)!!).getJSONArray("comments").optJSONObject(0) }

    /**
     * Send may be out of view, so it is scrolled into the tree first; the later check with an
     * empty input shows it is absent until there is text.
     */
    private fun send() {
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("Send"))
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun chatPostsEditsLikesAndDeletesAndSendsNoEmptyMessage() {
        openLiveTv()
        scrollTo("Pitchside TV").performClick()
        shown("Chat")
        click("Chat")
        shown("No messages yet.")
        assertTrue(compose.onAllNodes(hasContentDescription("Send")).fetchSemanticsNodes().isEmpty()) // nothing to send yet
        compose.onNode(hasSetTextAction()).performTextReplacement("Kick-off in five")
        send()
        shown("Kick-off in five")
        compose.waitUntil(20_000) { stored()?.optString("comment_text") == "Kick-off in five" }
        shown(stored()!!.getString("created_at")) // the posted message, no longer the unsent one
        // Like, ⋮, Edit and Delete all act on the only message; Like turns into Liked.
        scrollTo("Like").performClick()
        shown("Liked")
        click("⋮")
        click("Edit")
        compose.onNode(hasSetTextAction()).performTextReplacement("Kick-off in ten")
        send()
        shown("Kick-off in ten")
        compose.waitUntil(20_000) { stored()?.optString("comment_text") == "Kick-off in ten" }
        click("Delete")
        // After Delete the empty-state text returns, and the server read below must find zero
        // comments.
        shown("No messages yet.")
        val left = runBlocking { JSONObject(ApiClient.getTvComments("Pitchside.ng")!!).getJSONArray("comments").length() }
        assertEquals(0, left)
    }
}

/** A user who registered through the app (register.php, verify.php) chats on a channel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveTvNewUserJobsTest : LiveTvTestBase() {
    /**
     * Registers an account, confirms it with the code the stub backend recorded for its e-mail,
     * logs in, and saves the token and the user id from the reply, all before the activity starts.
     */
    init {
        StubServers.start()
        runBlocking {
            ApiClient.register(mapOf("username" to "tolu", "display_name" to "Tolu B.", "email" to "tolu@lanrelin.test", "password" to "tolu-pass-4"))
            ApiClient.verifyEmail(mapOf("email" to "tolu@lanrelin.test", "code" to StubServers.backend.account.codeSentTo("tolu@lanrelin.test")!!))
        }
        val reply = JSONObject(runBlocking { ApiClient.login("tolu", "tolu-pass-4") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), reply.getJSONObject("user").getInt("id"), "Tolu B.", null)
    }

    @Test
    fun aNewUsersChatMessageShowsUnderTheirName() {
        openLiveTv()
        click("Harbor News")
        shown("Chat")
        click("Chat")
        compose.onNode(hasSetTextAction()).performTextReplacement("First time here")
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("Send"))
        compose.onNodeWithContentDescription("Send").performClick()
        // A lambda so each call re-reads the server; the channel's first comment is the one just
        // posted.
        val posted = { runBlocking { JSONObject(ApiClient.getTvComments("HarborNews.us")!!).getJSONArray("comments").optJSONObject(0) } }
        compose.waitUntil(20_000) { posted() != null }
        shown(posted()!!.getString("created_at")) // the posted message, no longer the unsent one
        // Substring match, since the author's display name sits inside a longer line.
        shown("Tolu B.", substring = true)
        shown("First time here")
    }
}
