/*
 * Covers the movie and show player through MainActivity as a signed-in user. It checks a title's
 * custom sources (native file versus embedded page), fast-forward from the picture-in-picture
 * window, press-and-hold speed, reports of missing episodes and seasons, PiP hiding controls, and
 * the IMDb server list. Titles come from the view model's home rows, players are opened directly
 * with openPlayer, and the ExoPlayer in use is found by walking the activity's view tree for a
 * PlayerView. Checks read view model state, UserDataStore, the reports PlaybackCleanStub records
 * and the repository's saved watch progress.
 */
package com.lanrelin.plus

import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.ImdbServerLoader
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.getMovieTvPlayerSources
import com.lanrelin.plus.data.imdbPlayerSources
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.stubs.PlaybackCleanStub
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.openPlayer
import kotlinx.coroutines.flow.first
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Playback: custom sources in the clean player, missing content, PiP, IMDb servers, backup pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlaybackCleanJobsTest {

    /**
     * Logs in and saves the token with the user id from the reply before the activity starts.
     */
    init {
        StubServers.start()
        val reply = JSONObject(runBlocking { ApiClient.login("tunde", "tunde-pass-3") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), reply.getJSONObject("user").getInt("id"), "Tunde", null)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun waitForText(text: String, timeoutMs: Long = 15_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits up to 30 s for the title among trending movies, or trending TV when tv is true, and
     * returns that entry; the lambda re-reads state on each poll.
     */
    private fun homeTitle(title: String, tv: Boolean = false): TmdbMovie {
        val list = { if (tv) viewModel.uiState.value.trendingTv else viewModel.uiState.value.trendingMovies }
        compose.waitUntil(30_000) { list().any { it.displayTitle == title } }
        return list().first { it.displayTitle == title }
    }

    /**
     * Depth-first: the view itself is checked first, then its children in order; returns the first
     * match or null.
     */
    private fun <T : View> findView(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * Opens the server menu and picks the entry by its label, which must then be unique on screen.
     */
    private fun pickServer(label: String) {
        compose.onNodeWithContentDescription("Select server").performClick()
        compose.onNodeWithText(label).performClick()
    }

    /** Iron Tide's custom sources: the direct file comes first (sort_order) and plays natively under the clean overlay. */
    private fun openDirectSource(movie: TmdbMovie): ExoPlayer {
        // A source picked by id starts the player; the title's two custom sources sit behind their
        // own button.
        compose.runOnUiThread { viewModel.openPlayer(movie, getMovieTvPlayerSources().first { it.id == "vidsrc" }) }
        waitForText("Custom sources (2)")
        compose.onNodeWithText("Custom sources (2)").performClick()
        waitForText("LanreLin Direct")
        // Waits for a PlayerView in the view tree and for the overlay's Play/Pause control, then
        // returns that view's player cast to ExoPlayer.
        compose.waitUntil(10_000) { compose.runOnIdle { findView(compose.activity.window.decorView, PlayerView::class.java) } != null }
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Play/Pause").fetchSemanticsNodes().isNotEmpty() }
        return compose.runOnIdle { findView(compose.activity.window.decorView, PlayerView::class.java)!!.player as ExoPlayer }
    }

    @Test
    fun playACustomSourceInTheCleanPlayer() {
        val movie = homeTitle("Iron Tide")
        val direct = openDirectSource(movie)
        // The media item's URI must be the custom file run through stubUrl, with the title's TMDB
        // id in its name parameter.
        val uri = compose.runOnIdle { direct.currentMediaItem!!.localConfiguration!!.uri }
        assertEquals(stubUrl("https://api.media-portal.example/s/media/sample.mp4?name=${movie.tmdbID}"), uri.toString())

        // The embed source plays in a page, which is destroyed when the direct file is picked again.
        pickServer("LanreLin Embed")
        // The embed source is shown in a WebView; its shadow records whether destroy() was called.
        val page = compose.runOnIdle { findView(compose.activity.window.decorView, WebView::class.java)!! }
        pickServer("LanreLin Direct")
        compose.runOnIdle { assertTrue(shadowOf(page).wasDestroyCalled()) }
        // Looked up after switching back, since the direct source is opened anew.
        val player = compose.runOnIdle { findView(compose.activity.window.decorView, PlayerView::class.java)!!.player as ExoPlayer }

        // The PiP window's fast-forward reaches this player (it is not the view model's active player) as an event.
        compose.activity.sendBroadcast(Intent("com.lanrelin.plus.ACTION_PIP_FAST_FORWARD").setPackage(compose.activity.packageName))
        // The broadcast is handled on the main looper, so it is idled on each poll until the
        // player is 10 s or more in.
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); player.currentPosition >= 10_000 }
        compose.mainClock.advanceTimeBy(1_000) // the overlay reads the position twice a second

        // Back leaves the custom player for the server list, frees its player and saves where it got to.
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // The server list is shown again after Back.
        waitForText("Servers")
        // Idling lets the release run; isReleased then turns true.
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); player.isReleased }
        // The progress flow yields a pair whose first value is the position; at least 10 000 ms
        // must be saved.
        compose.waitUntil(10_000) { runBlocking { viewModel.repository.watchProgressFlow(movie.tmdbID.toString()).first() }.first >= 10_000 }
    }

    // Pressed and held (away from the buttons), the clean overlay plays at double speed; lifting the finger restores the speed.
    @Test
    fun holdingTheCleanPlayerFastForwardsUntilReleased() {
        val player = openDirectSource(homeTitle("Iron Tide"))
        // The root node covers the screen; a press at a quarter of its width and half its height
        // is meant to land clear of the buttons.
        val screen = compose.onAllNodes(isRoot()).onFirst()
        screen.performTouchInput { down(Offset(width * 0.25f, height * 0.5f)) }
        // Speed is read on the UI thread: 2f while the finger is down, 1f again after up().
        compose.waitUntil(20_000) { compose.runOnIdle { player.playbackParameters.speed } == 2f }
        screen.performTouchInput { up() }
        compose.waitUntil(20_000) { compose.runOnIdle { player.playbackParameters.speed } == 1f }
    }

    @Test
    fun reportAMissingEpisodeAndSeasonFromTheShowPlayer() {
        val show = homeTitle("Harbor Lights", tv = true)
        compose.runOnUiThread { viewModel.navigateTo(Screen.Details(show)) }
        // The shown season's episodes load after Details opens; the highest episode number among
        // them is the last known one.
        compose.waitUntil(15_000) { viewModel.uiState.value.currentSeasonEpisodes.isNotEmpty() }
        val known = viewModel.uiState.value.currentSeasonEpisodes.maxOf { it.episodeNumber }
        // Opens the show at season 1, episode 1 with a source picked by id.
        compose.runOnUiThread { viewModel.openPlayer(viewModel.uiState.value.details!!, getMovieTvPlayerSources().first { it.id == "videasy" }, 1, 1) }

        waitForText("Report missing episode")
        compose.onNodeWithText("Report missing episode").performClick()
        // The report adds one episode after the last known: with 8 known, the player shows Season
        // 1 · Episode 9.
        waitForText("Season 1 · Episode ${known + 1}")
        // The stub keeps each report's fields as strings; one for this show and season 1 must
        // arrive.
        compose.waitUntil(10_000) { PlaybackCleanStub.missingReports.any { it["tmdb_id"] == "${show.tmdbID}" && it["season"] == "1" } }
        // Exactly one custom episode is stored on the device for season 1, numbered one past the
        // last known.
        assertEquals(known + 1, UserDataStore.getCustomEpisodes(show.tmdbID, 1).single().episodeNumber)

        compose.onNodeWithText("Report missing season").performClick()
        // The season count comes from numberOfSeasons, or the size of seasons when that is null;
        // the added season is one past it.
        val seasons = viewModel.uiState.value.details!!.let { it.numberOfSeasons ?: it.seasons!!.size }
        waitForText("Season ${seasons + 1} · Episode 1")
        compose.waitUntil(10_000) { PlaybackCleanStub.missingReports.any { it["tmdb_id"] == "${show.tmdbID}" && it["action"] == "missing_season" } }
        assertEquals(listOf(seasons + 1), UserDataStore.getCustomSeasons(show.tmdbID))
        // A missing episode of the added season follows that season's own episode 1, not Details' season 1.
        compose.onNodeWithText("Report missing episode").performClick()
        waitForText("Season ${seasons + 1} · Episode 2")

        // Back on Details, the added season and episode are listed with the show's own.
        compose.runOnUiThread { viewModel.goBack() }
        // The first scrollable container on Details; performScrollToNode fails when no node
        // matches, so the two scrolls check that the added episode and season are listed.
        val list = compose.onAllNodes(hasScrollToNodeAction()).onFirst()
        // Season 1's episodes now number known + 1, the custom one included.
        compose.waitUntil(15_000) { viewModel.uiState.value.currentSeasonEpisodes.size == known + 1 }
        list.performScrollToNode(hasText("${known + 1}. Episode ${known + 1}"))
        list.performScrollToNode(hasText("Season ${seasons + 1}"))
    }

    @Test
    fun pictureInPictureHidesThePlayerControlsUntilItEnds() {
        val movie = homeTitle("Iron Tide")
        compose.runOnUiThread { viewModel.openPlayer(movie, getMovieTvPlayerSources().first { it.id == "videasy" }) }
        waitForText("Servers")

        // Calls the activity's PiP callback directly with a blank Configuration; the view model
        // flag must turn on and Servers must disappear.
        compose.runOnUiThread { compose.activity.onPictureInPictureModeChanged(true, Configuration()) }
        compose.waitUntil(5_000) { viewModel.uiState.value.isInPipMode && compose.onAllNodesWithText("Servers").fetchSemanticsNodes().isEmpty() }

        compose.runOnUiThread { compose.activity.onPictureInPictureModeChanged(false, Configuration()) }
        waitForText("Servers")
        assertFalse(viewModel.uiState.value.isInPipMode)
    }

    @Test
    fun theImdbServerListComesFromTheBackend() {
        // The server ids ImdbServerLoader holds must match these three, in this order.
        compose.waitUntil(15_000) { ImdbServerLoader.currentSources.map { it.id } == listOf("vidsrc", "videasy", "vidlink") }
        // The second source's TV URL fills in the IMDb id, season 2 and episode 3.
        assertEquals("https://player.videasy.ws/embed/tv/tt0111161/2/3", imdbPlayerSources[1].tvUrl("tt0111161", 2, 3))
    }
}
