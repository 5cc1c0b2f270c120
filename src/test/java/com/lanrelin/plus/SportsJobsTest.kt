/*
 * Runs the sports screens inside MainActivity against StubServers' sports server, signed in as
 * demo: the match list's filters, search and reminders, match detail with votes and the Watch Live
 * web view, league standings, news, highlights and a match that fails to load. The constructor
 * starts the servers, logs in and saves the session before the compose rule launches the activity,
 * so the app starts signed in. Each test opens Sports through the menu or the view model, acts on
 * the UI, then checks what StubServers.sports received, the view model's current screen, or where
 * nodes sit on screen.
 */
package com.lanrelin.plus

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.openMatchDetail
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.URL
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Sports through MainActivity against the sports stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SportsJobsTest {

    /**
     * Demo's token; the sports stub files reminders under it, as remindersOf(token) shows.
     */
    private val token: String

    init {
        StubServers.start()
        val reply = JSONObject(runBlocking { ApiClient.login("demo", "demo-pass-1") }!!)
        token = reply.getString("token")
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(token, 1, "Demo", null)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches by substring, so a text inside a longer label counts.
     */
    private fun waitForText(text: String, timeout: Long = 20_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the screen from the activity's MainViewModel; ViewModelProvider returns the instance
     * scoped to the activity, the same one the UI uses.
     */
    private fun currentScreen() = ViewModelProvider(compose.activity)[MainViewModel::class.java].uiState.value.currentScreen

    /**
     * Depth-first search of the view tree for the first WebView; null when there is none.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    /**
     * All Matches on screen marks the match list as loaded.
     */
    private fun openSports() {
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Sports").performClick()
        waitForText("All Matches")
    }

    @Test
    fun sportsListsMatchesFiltersAndSetsAReminder() {
        openSports()
        waitForText("Man City")
        // The live match is in the list too, with its score so far (one goal each by minute 58).
        waitForText("Arsenal")
        // Results filters the list: Barcelona's match stays and Man City's leaves it.
        compose.onNodeWithText("Results").performClick()
        waitForText("Barcelona")
        assertTrue(compose.onAllNodesWithText("Man City").fetchSemanticsNodes().isEmpty())

        compose.onNodeWithText("All Matches").performClick()
        waitForText("Man City")
        // Search matches part of a team name: "liver" keeps Liverpool's match and drops Arsenal's.
        compose.onNode(hasText("Search a team")).performTextInput("liver")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Arsenal").fetchSemanticsNodes().isEmpty() }

        // Only Liverpool vs Man City is left, so the single Remind Me belongs to m102.
        compose.onNodeWithContentDescription("Remind Me").performClick()
        compose.waitUntil(10_000) { "m102" in StubServers.sports.remindersOf(token) }
        // last picks the newest set_reminder.php request; its label is built as home vs away.
        val sent = StubServers.sports.received.last { it.path.endsWith("set_reminder.php") }
        assertEquals("set", sent.params["action"])
        assertEquals("Liverpool vs Man City", sent.params["match_label"])
    }

    @Test
    fun matchDetailShowsEventsSoFarAndTheVoteBarFollowsAVote() {
        openSports()
        waitForText("Arsenal")
        compose.onNodeWithText("Arsenal").performClick()
        waitForText("Emirates Stadium")
        // About 40 minutes in: the 12th-minute goal and the 31st-minute card, not the 58th-minute one.
        waitForText("1 - 0")
        waitForText("B. Saka")
        waitForText("M. Caicedo")
        assertTrue(compose.onAllNodesWithText("C. Palmer", substring = true).fetchSemanticsNodes().isEmpty())
        // No vote yet, so no vote count is shown.
        assertTrue(compose.onAllNodesWithText("votes cast", substring = true).fetchSemanticsNodes().isEmpty())

        compose.onNodeWithText("Draw").performClick()
        // After one Draw vote the count reads 1 and draw holds 100% of the bar.
        waitForText("1 votes cast")
        val sent = StubServers.sports.received.last { it.path.endsWith("vote.php") }
        assertEquals("POST", sent.method)
        assertEquals("draw", sent.params["pick"])
        assertEquals("m101", sent.params["match_id"])
        assertTrue(compose.onAllNodesWithText("100%").fetchSemanticsNodes().isNotEmpty())

        // Watch Live moves to the in-app web view screen, carrying the stream URL and a home vs
        // away title.
        compose.onNodeWithText("Watch Live", substring = true).performClick()
        compose.waitUntil(5_000) { currentScreen() is Screen.SportsWebView }
        assertEquals(Screen.SportsWebView("https://www.streamhub.example/s/watch/m101", "Arsenal vs Chelsea"), currentScreen())
        // The web view loads the stream page through the stand-in setting, and the stand-in serves it.
        val loaded = compose.runOnIdle { shadowOf(webView(compose.activity.window.decorView)!!).lastLoadedUrl }
        // stubUrl maps the stream URL to the one StubServers serves; the web view must have loaded
        // the mapped URL.
        assertEquals(stubUrl("https://www.streamhub.example/s/watch/m101"), loaded)
        // Fetching the loaded URL proves the page is served, and it names the home team.
        assertTrue(URL(loaded).readText().contains("Arsenal"))
    }

    @Test
    fun standingsRankTheTableAndSwitchLeague() {
        openSports()
        compose.onNodeWithContentDescription("Standings").performClick()
        waitForText("Premier League (England)")
        waitForText("Liverpool")
        compose.onNodeWithText("La Liga (Spain)").performClick()
        waitForText("Barcelona")
        // Switching to La Liga requests standings for league esp.1.
        assertEquals("esp.1", StubServers.sports.received.last { it.path.endsWith("standings.php") }.params["league"])
        // Level on points (38); Barcelona's goal difference is better, so it is first.
        assertEquals(2, compose.onAllNodesWithText("38").fetchSemanticsNodes().size)
        // Compares tops in root coordinates: a smaller top is higher on screen, so higher in the
        // table.
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Barcelona") < top("Real Madrid"))
    }

    @Test
    fun newsListsTheLanguagesStoriesAndOpensOne() {
        openSports()
        compose.onNodeWithContentDescription("News").performClick()
        waitForText("Arsenal go top after derby draw")
        // The French story is left out of the list.
        assertTrue(compose.onAllNodesWithText("Arsenal prend la tete").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Arsenal go top after derby draw").performClick()
        compose.waitUntil(5_000) { currentScreen() is Screen.SportsWebView }
        assertEquals(Screen.SportsWebView("https://news.streamhub.example/arsenal-top", "Sports News"), currentScreen())
    }

    @Test
    fun highlightsJoinTheApiAndScoreBatAndPlay() {
        openSports()
        compose.onNodeWithContentDescription("Highlights").performClick()
        waitForText("Real Madrid vs Barcelona: all goals")
        waitForText("Liverpool - Manchester City")
        assertTrue(compose.onAllNodesWithText("Lakers vs Celtics classic finish").fetchSemanticsNodes().isEmpty())
        // The title can match more than one node; the first is clicked.
        compose.onAllNodesWithText("Liverpool - Manchester City")[0].performClick()
        compose.waitUntil(5_000) { currentScreen() is Screen.SportsWebView }
        // A ScoreBat highlight opens its embed page in the web view, titled with the highlight's
        // name.
        assertEquals(Screen.SportsWebView("https://www.scorebat.com/embed/v/liv-mci/", "Liverpool - Manchester City"), currentScreen())
    }

    @Test
    fun anUnknownMatchShowsItsErrorWithARetry() {
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        // Opens a match id the stub does not know, through the view model rather than the list.
        compose.runOnUiThread { ViewModelProvider(compose.activity)[MainViewModel::class.java].openMatchDetail("m999") }
        waitForText("Match details unavailable")
        compose.onNodeWithText("Retry").performClick()
        // Two or more match.php requests for m999 show Retry fetched again, and the error must
        // show once more.
        compose.waitUntil(10_000) { StubServers.sports.received.count { it.path.endsWith("match.php") && it.params["id"] == "m999" } >= 2 }
        waitForText("Match details unavailable")
    }
}
