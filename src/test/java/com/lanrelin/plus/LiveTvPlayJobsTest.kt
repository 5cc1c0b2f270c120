/*
 * Plays a live channel's HLS stream through MainActivity as a signed-in user and then finds the
 * channel in the Recent filter. The constructor logs in and saves the session before the activity
 * starts. Playback is checked through the screen state, the segment requests LiveTvStub records,
 * the ExoPlayer's state, and a MediaRouteButton in the view tree. Leaving must release the player
 * and put the channel first in the server's recently watched list.
 */
package com.lanrelin.plus

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.common.Player
import androidx.mediarouter.app.MediaRouteButton
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.stubs.LiveTvStub
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A channel's HLS stream plays (playlist and segments from the stream host) with a cast button, and the channel is then in Recent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveTvPlayJobsTest : LiveTvTestBase() {
    init {
        StubServers.start()
        val reply = JSONObject(runBlocking { ApiClient.login("tunde", "tunde-pass-3") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), 4, "Tunde", null)
    }

    /**
     * Depth-first search of the view tree for any MediaRouteButton, at any nesting level.
     */
    private fun hasCastButton(view: View): Boolean =
        view is MediaRouteButton || view is ViewGroup && (0 until view.childCount).any { hasCastButton(view.getChildAt(it)) }

    @Test
    fun channelStreamPlaysAndTheChannelIsInRecent() {
        openLiveTv()
        click("Harbor News")
        shown("Play HD · 1080p")
        click("Play HD · 1080p")
        compose.waitUntil(10_000) { viewModel().uiState.value.currentScreen is Screen.LiveTVPlayer }
        // A recorded path starting with the channel id and "/seg" shows the player fetched media
        // beyond the playlist.
        compose.waitUntil(20_000) { LiveTvStub.segmentsServed.any { it.startsWith("HarborNews.us/seg") } }
        // playbackState is read on the UI thread, where the player lives; STATE_READY means enough
        // is buffered to play.
        compose.waitUntil(20_000) { compose.runOnUiThread { viewModel().activeExoPlayer?.playbackState } == Player.STATE_READY }
        assertTrue(compose.onAllNodesWithText("Couldn't play", substring = true).fetchSemanticsNodes().isEmpty())
        // The cast button stays in the player with no CastContext here (no Play services under Robolectric).
        assertTrue(compose.runOnIdle { hasCastButton(compose.activity.window.decorView) })
        compose.runOnUiThread { viewModel().goBack(); viewModel().goBack() }
        // The view model's active player becomes null once the player screen is left.
        compose.waitUntil(10_000) { compose.runOnUiThread { viewModel().activeExoPlayer } == null }
        click("Recent")
        shown("Harbor News")
        gone("GoalLine Sports")
        compose.waitUntil(10_000) { serverIds("tv_recently_watched.php", "recently_watched_ids").firstOrNull() == "HarborNews.us" }
    }
}
