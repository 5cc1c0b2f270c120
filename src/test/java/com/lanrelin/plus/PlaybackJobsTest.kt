/*
 * Drives MainActivity's playback paths end to end under Robolectric. Each test opens a player,
 * either through the view model or by clicking in the Compose UI. It then waits for one of three
 * results: the player WebView's last loaded URL, a change in uiState, or an entry in the backend's
 * history. Helpers find the player WebView by walking the window's view tree, fetch its
 * lanrelinPlayback JavaScript interface to report playback times as the page's script would, and
 * read history straight from the server. The compose rule, viewModel, waitForState and waitForText
 * come from DemoSessionTestBase, and the titles come from the home rows the session loads.
 */
package com.lanrelin.plus

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.ImdbServerLoader
import com.lanrelin.plus.data.PlayAdCounter
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.getMovieTvPlayerSources
import com.lanrelin.plus.data.stubUrl
import java.net.HttpURLConnection
import java.net.URL
import com.lanrelin.plus.ui.screens.WebViewPlaybackBridge
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.closeNativeAd
import com.lanrelin.plus.viewmodel.openPlayer
import com.lanrelin.plus.viewmodel.playAnime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Playback through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlaybackJobsTest : DemoSessionTestBase() {

    /**
     * The lambda re-reads uiState on every poll, so later emissions are seen: trending TV when tv
     * is true, trending movies otherwise. waitUntil throws after 30 s, so the first call below
     * only runs once the title is present.
     */
    private fun homeTitle(title: String, tv: Boolean = false): TmdbMovie {
        val list = { if (tv) viewModel.uiState.value.trendingTv else viewModel.uiState.value.trendingMovies }
        compose.waitUntil(30_000) { list().any { it.displayTitle == title } }
        return list().first { it.displayTitle == title }
    }

    /**
     * Depth-first search returning the first WebView in child order. It recurses into every
     * ViewGroup child and returns null when the tree holds none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Searches twice because waitUntil returns nothing: the !! only runs after a search has
     * succeeded.
     */
    private fun playerWebView(): WebView {
        compose.waitUntil(10_000) { findWebView(compose.activity.window.decorView) != null }
        return findWebView(compose.activity.window.decorView)!!
    }

    /**
     * The shadow's lastLoadedUrl must equal url exactly. A different host, id or episode path
     * keeps the wait going until the 10 s timeout fails the test.
     */
    private fun waitForLoadedUrl(url: String) {
        compose.waitUntil(10_000) { compose.runOnIdle { shadowOf(playerWebView()).lastLoadedUrl } == url }
    }

    // What the backend stand-in holds now (ApiClient keeps GET replies in a cache).
    private fun backendGet(endpoint: String): String {
        // The request carries the same bearer token ApiClient holds, so the server accepts it as
        // the logged-in session; the endpoint name is appended after /s/.
        val connection = URL(stubUrl("https://api.media-portal.example/s/$endpoint")).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${ApiClient.token}")
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * Opens the movie with the first server, then checks that clicking the other server's button
     * reloads the WebView with that host's embed URL for the same tmdbID.
     */
    @Test
    fun playAMovieThroughTheEmbedServersAndSwitchServer() {
        val movie = homeTitle("Iron Tide")
        val vidsrc = getMovieTvPlayerSources().first { it.id == "vidsrc" }
        compose.runOnUiThread { viewModel.openPlayer(movie, vidsrc) }

        // The Servers label only appears once the player screen has composed, so the URL check
        // after it reads the player's own WebView.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Servers").fetchSemanticsNodes().isNotEmpty() }
        waitForLoadedUrl("https://vidsrc.sh/embed/movie/${movie.tmdbID}")

        // Switching server reloads the WebView in place; the URL differs only in its host and path
        // prefix.
        compose.onNodeWithText("Videasy").performClick()
        waitForLoadedUrl("https://player.videasy.ws/embed/movie/${movie.tmdbID}")
    }

    /**
     * Reports a time through the bridge, leaves the player and checks the position in three
     * places: uiState, the repository and backend history. It then does the same for an anime
     * episode and checks that each Continue Watching tile reopens its player at its own saved
     * position.
     */
    @Test
    fun leavingThePlayerSavesProgressIntoContinueWatchingAndHistoryAndItsTileResumesThere() {
        val movie = homeTitle("Iron Tide")
        val videasy = getMovieTvPlayerSources().first { it.id == "videasy" }
        compose.runOnUiThread { viewModel.openPlayer(movie, videasy) }
        waitForLoadedUrl("https://player.videasy.ws/embed/movie/${movie.tmdbID}")

        // What the page's tracking script does while the video plays.
        pageBridge().onTimeUpdate(95.0)
        // Leaving the player is what makes the position appear in Continue Watching. onTimeUpdate
        // takes seconds, so 95.0 shows up as 95_000 ms in the checks below.
        compose.runOnUiThread { viewModel.goBack() }

        // The state is awaited first, then the row's heading on screen, so both the data and the
        // UI have caught up before the item is read.
        compose.waitUntil(15_000) { viewModel.uiState.value.continueWatching.any { it.movie?.tmdbID == movie.tmdbID } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Continue Watching").fetchSemanticsNodes().isNotEmpty() }
        val item = viewModel.uiState.value.continueWatching.first { it.movie?.tmdbID == movie.tmdbID }
        assertEquals(95_000L, item.positionMs)
        // Takes the first emission of the stored progress flow under the movie id as a string; the
        // pair's first value is the position in ms.
        val saved = runBlocking { viewModel.repository.watchProgressFlow(movie.tmdbID.toString()).first() }
        assertEquals(95_000L, saved.first)
        // The history entry reaches the server some time after goBack, so history.php is polled
        // until an entry's media_id equals the tmdbID as a string.
        compose.waitUntil(10_000) {
            val history = JSONArray(backendGet("history.php"))
            (0 until history.length()).any { history.getJSONObject(it).optString("media_id") == movie.tmdbID.toString() }
        }

        // An anime watched in its player joins the row.
        compose.waitUntil(30_000) { viewModel.uiState.value.trendingAnime.isNotEmpty() }
        // Uses whichever anime the row lists first, so nothing here depends on its title.
        val anime = viewModel.uiState.value.trendingAnime.first()
        // Episode 2 is what the resume check at the end expects back.
        compose.runOnUiThread { viewModel.playAnime(anime, 2) }
        // Any loaded URL is enough here: only the bridge's time report matters, and 300.0 s
        // becomes 300_000 ms.
        compose.waitUntil(10_000) { compose.runOnIdle { findWebView(compose.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl } } != null }
        pageBridge().onTimeUpdate(300.0)
        compose.runOnUiThread { viewModel.goBack() }
        // Anime entries are matched by animeMalID, since they have no movie.
        waitForState(15_000) { viewModel.uiState.value.continueWatching.any { it.anime?.animeMalID == anime.animeMalID } }

        // Each tile of the row resumes where the user stopped.
        continueWatchingTile(movie.displayTitle).performClick()
        // The movie tile must open Screen.Player with resumePositionMs equal to the 95_000 saved
        // above.
        waitForState(10_000) { (viewModel.uiState.value.currentScreen as? Screen.Player)?.resumePositionMs == 95_000L }
        // Returns to the home screen so the anime tile can be clicked.
        compose.runOnUiThread { viewModel.goBack() }
        continueWatchingTile(anime.displayTitle).performClick()
        // The anime tile must reopen the same episode 2 at 300_000 ms.
        waitForState(10_000) { viewModel.uiState.value.currentScreen.let { it is Screen.AnimePlayer && it.episode == 2 && it.resumePositionMs == 300_000L } }
    }

    /**
     * The cast to WebViewPlaybackBridge fails the test if another object was registered under that
     * name. Calling onTimeUpdate on it acts as the page's script would.
     */
    private fun pageBridge() = compose.runOnIdle { shadowOf(playerWebView()).getJavascriptInterface("lanrelinPlayback") } as WebViewPlaybackBridge

    // A tile of the Continue Watching row: the only posters with a progress bar.
    private fun continueWatchingTile(title: String): SemanticsNodeInteraction {
        // The same title can match more than one node, so the wait checks that at least one exists
        // and the first is returned.
        val tile = hasText(title) and hasClickAction() and hasAnyDescendant(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        compose.waitUntil(10_000) { compose.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(tile).onFirst()
    }

    /**
     * After PlayAdCounter.reset, the first Play opens the player at once. The second Play keeps
     * Details on screen and sets nativeAdUrl, and only closeNativeAd lets the player open.
     */
    @Test
    fun aMovieOnItsDetailsPagePlaysAndEverySecondPlayWaitsForAnAd() {
        val movie = homeTitle("Iron Tide")
        compose.runOnUiThread { viewModel.navigateTo(Screen.Details(movie)) }
        // The counter is reset only after FeatureGate's refresh has completed, so the two plays
        // below are counted from that reset.
        waitForState(15_000) { FeatureGate.refreshComplete.value }
        PlayAdCounter.reset()
        waitForText("Play")
        compose.onNodeWithText("Play").performClick()
        waitForState(10_000) { (viewModel.uiState.value.currentScreen as? Screen.Player)?.movie?.tmdbID == movie.tmdbID }

        compose.runOnUiThread { viewModel.goBack() }
        waitForText("Play")
        compose.onNodeWithText("Play").performClick()
        // The second play shows an ad instead of navigating, which the next line checks: the
        // screen is still Details.
        waitForState(10_000) { !viewModel.uiState.value.nativeAdUrl.isNullOrBlank() }
        assertTrue(viewModel.uiState.value.currentScreen is Screen.Details)
        // Closing the ad continues on to the player the click asked for.
        compose.runOnUiThread { viewModel.closeNativeAd() }
        waitForState(10_000) { viewModel.uiState.value.currentScreen is Screen.Player }
    }

    /**
     * Plays season 1 episode 1, reports 600 s, moves to episode 2 through the UI, reports 1234 s
     * and leaves. History must then hold an entry for episode 2 with progress 1234, that is, saved
     * under the episode being played and in whole seconds.
     */
    @Test
    fun eachEpisodesProgressIsSavedUnderThatEpisode() {
        val show = homeTitle("Harbor Lights", tv = true)
        compose.runOnUiThread { viewModel.openPlayer(show, getMovieTvPlayerSources().first { it.id == "videasy" }, 1, 1) }
        // The TV embed URL carries season and episode after the tmdbID, here /1/1.
        waitForLoadedUrl("https://player.videasy.ws/embed/tv/${show.tmdbID}/1/1")
        pageBridge().onTimeUpdate(600.0)

        // Next episode must load /1/2 in the same WebView.
        compose.onNodeWithText("Next episode").performClick()
        waitForLoadedUrl("https://player.videasy.ws/embed/tv/${show.tmdbID}/1/2")
        pageBridge().onTimeUpdate(1234.0)
        compose.runOnUiThread { viewModel.goBack() }

        waitForState(10_000) {
            // A match needs all three values at once. optInt gives 0 for a missing key, so entries
            // without an episode never match.
            val history = JSONArray(backendGet("history.php"))
            (0 until history.length()).map { history.getJSONObject(it) }.any {
                it.optString("media_id") == show.tmdbID.toString() && it.optInt("episode") == 2 && it.optInt("progress") == 1234
            }
        }
    }

    /**
     * Waits for the IMDb server list to start with the expected source, then scrolls the home list
     * to the "IMDb Featured" row, opens the title and presses Play. The player must be
     * Screen.ImdbPlayer, and its embed URLs use the movie's imdbId in place of a tmdbID.
     */
    @Test
    fun anImdbFeaturedTitlePlaysThroughTheImdbServerList() {
        compose.waitUntil(15_000) { ImdbServerLoader.currentSources.firstOrNull()?.id == "vidsrc" }
        waitForText("Trending Now")
        compose.waitUntil(20_000) {
            // performScrollToKey throws until the lazy list holds that key, so runCatching turns
            // each failed scroll into another try inside waitUntil.
            runCatching { compose.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey("IMDb Featured") }.isSuccess
        }
        waitForText("Midnight Ferry")
        compose.onAllNodesWithText("Midnight Ferry").onFirst().performClick()
        waitForState(15_000) { FeatureGate.refreshComplete.value }
        // Reset after the refresh, as in the details test, so this Play opens the player directly.
        PlayAdCounter.reset()
        waitForText("Play")
        compose.onNodeWithText("Play").performClick()

        // The player is matched on externalIds.imdbId, not tmdbID.
        waitForState(10_000) { (viewModel.uiState.value.currentScreen as? Screen.ImdbPlayer)?.movie?.externalIds?.imdbId == "tt9920001" }
        waitForLoadedUrl("https://vidsrc.sh/embed/movie/tt9920001")
        // Switching server keeps the IMDb id in the new host's URL.
        compose.onNodeWithText("Videasy").performClick()
        waitForLoadedUrl("https://player.videasy.ws/embed/movie/tt9920001")
    }
}
