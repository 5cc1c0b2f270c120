/*
 * Tests the Clean HD server path and episode playback from a TV details page under Robolectric.
 * Because the wait loop does not run the main looper, the helpers idle or advance it on every
 * poll, so main-dispatcher coroutines and the resolver's posted messages can run.
 * embedPageRequestsItsVideo reads CleanStreamResolver's map of hidden WebViews by reflection. It
 * takes the video src from a candidate page and reports that src to the WebView's client as a
 * loaded resource. The test then checks the subtitle URI, the recorded requests and the media
 * notification, and finally picks a subtitle from the online search.
 */
package com.lanrelin.plus

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lanrelin.plus.data.CleanStreamResolver
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.getMovieTvPlayerSources
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.stubs.PlaybackStub
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.closeNativeAd
import com.lanrelin.plus.viewmodel.openPlayer
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Playback: subtitles found online and picked in the Clean HD player (with its media notification); episodes played from the details page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlaybackSubtitlesJobsTest : DemoSessionTestBase() {

    // waitUntil does not run the main looper: idle it, so coroutines resuming on Dispatchers.Main progress.
    private fun shown(text: String) = compose.waitUntil(30_000) {
        // Runs whatever is due on the main looper before each check.
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits up to 30 s for the title in the trending TV or movie row, then returns it.
     */
    private fun homeTitle(title: String, tv: Boolean = false): TmdbMovie {
        val list = { if (tv) viewModel.uiState.value.trendingTv else viewModel.uiState.value.trendingMovies }
        compose.waitUntil(30_000) { list().any { it.displayTitle == title } }
        return list().first { it.displayTitle == title }
    }

    /**
     * Fetches the page through stubUrl and returns its body as text.
     */
    private fun page(url: String) = URL(stubUrl(url)).readText()

    // The resolver posts plain (synchronous) messages, which wait behind the window's frame: let a frame pass.
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    /**
     * First subtitle URI of the current item, read on the idle UI thread; null when there is no
     * player, item or subtitle.
     */
    private fun subtitleUri(): Uri? = compose.runOnIdle {
        viewModel.activeExoPlayer?.currentMediaItem?.localConfiguration?.subtitleConfigurations?.firstOrNull()?.uri
    }

    // What an embed page does in Clean HD's hidden WebView: its video element asks for the stream.
    private fun embedPageRequestsItsVideo(sessionKey: String) {
        // get(null) reads the field as static. The unchecked cast means a map of a different shape
        // would only fail once it is used.
        val field = CleanStreamResolver::class.java.getDeclaredField("activeSessionWebViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val sessions = field.get(null) as Map<String, List<WebView>>
        // Each poll advances the main looper by one frame, so the resolver can create the WebViews
        // for this key.
        compose.waitUntil(20_000) { tick(); sessions[sessionKey]?.isNotEmpty() == true }
        // One of the candidates whose embed host has a stand-in.
        val (view, embedUrl) = compose.runOnIdle {
            // Pairs each WebView with its last loaded URL. first throws if no host is in
            // PlaybackStub.EMBED_HOSTS.
            sessions.getValue(sessionKey).map { it to shadowOf(it).lastLoadedUrl }.first { Uri.parse(it.second).host in PlaybackStub.EMBED_HOSTS }
        }
        // The first src="…" value in the embed page's HTML is taken as the media URL; the !! fails
        // the test if the page has none.
        val media = Regex("src=\"([^\"]+)\"").find(page(embedUrl))!!.groupValues[1]
        // Reports that URL through the WebView's own client on the UI thread, as the WebView would
        // when the page requests it.
        compose.runOnUiThread { shadowOf(view).webViewClient.onLoadResource(view, media) }
    }

    /**
     * Opens the movie with the server0_clean source and makes its hidden WebView request the
     * video. It checks the subtitle URI, the stream request and the notification, then picks an
     * online subtitle and checks that it plays.
     */
    @Test
    fun subtitlesSearchedOnlineArePickedAndPlayInTheCleanHdPlayer() {
        val movie = homeTitle("Iron Tide")
        compose.runOnUiThread { viewModel.openPlayer(movie, getMovieTvPlayerSources().first { it.id == "server0_clean" }) }
        // The resolver's session key is movie_ followed by the tmdbID.
        embedPageRequestsItsVideo("movie_${movie.tmdbID}")
        // tick keeps the resolver's messages flowing while the first subtitle URI appears.
        compose.waitUntil(30_000) { tick(); subtitleUri()?.toString()?.contains("sub/api.php") == true }
        // The player asks the stand-ins, not the outside hosts, for the captured stream and the subtitle.
        assertEquals(stubUrl(subtitleUri().toString()), subtitleUri().toString())
        // The stream request is recognised by /media/<tmdbID>/ and .m3u8 in the recorded request
        // strings.
        compose.waitUntil(30_000) { tick(); StubServers.playback.received.any { it.contains("/media/${movie.tmdbID}/") && ".m3u8" in it } }
        // The player's media notification names what plays.
        val notifications = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        // EXTRA_TITLE must equal movie.title, not displayTitle.
        compose.waitUntil(20_000) { tick(); notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == movie.title } }

        // Search: SubDL's releases of the title in the viewer's language; the one picked plays.
        compose.onNodeWithText("Subtitles").performClick()
        // shown idles the looper while the search runs, so the release label can appear before it
        // is clicked.
        shown("Iron.Tide.2024.1080p.WEB (en, 1080p)")
        compose.onNodeWithText("Iron.Tide.2024.1080p.WEB (en, 1080p)").performClick()
        shown("Subtitle: Iron.Tide.2024.1080p.WEB.srt")
        // Once downloaded, the picked subtitle is played from a file URI, and its content must
        // carry the release name.
        compose.waitUntil(20_000) { subtitleUri()?.scheme == "file" }
        assertTrue(File(subtitleUri()!!.path!!).readText().contains("Iron.Tide.2024.1080p.WEB"))
        // The recorded search must use the subtitles path and carry the movie's tmdb_id.
        assertTrue(StubServers.playback.received.any { it.startsWith("api.subdl.com/api/v1/subtitles?") && it.contains("tmdb_id=${movie.tmdbID}") })
    }

    /**
     * Plays the second listed episode and then the first. The first play opens the player
     * directly. The next play sets nativeAdUrl while Details stays current, until closeNativeAd
     * opens the player.
     */
    @Test
    fun anEpisodeOnTheDetailsPagePlaysAndEverySecondPlayWaitsForAnAd() {
        val show = homeTitle("Harbor Lights", tv = true)
        compose.runOnUiThread { viewModel.navigateTo(Screen.Details(show)) }
        // At least two episodes are needed, since the next line takes the first two.
        compose.waitUntil(15_000) { viewModel.uiState.value.currentSeasonEpisodes.size >= 2 }
        val (first, second) = viewModel.uiState.value.currentSeasonEpisodes
        // Waits for FeatureGate to finish refreshing before any play.
        compose.waitUntil(15_000) { com.lanrelin.plus.data.FeatureGate.refreshComplete.value }

        // Episodes are labelled number, dot, name, and scrolling to the label composes the row so
        // the click can reach it.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("${second.episodeNumber}. ${second.name}"))
        compose.onNodeWithText("${second.episodeNumber}. ${second.name}").performClick()
        compose.waitUntil(10_000) { (viewModel.uiState.value.currentScreen as? Screen.Player)?.tvEpisode == second.episodeNumber }

        compose.runOnUiThread { viewModel.goBack() }
        // After going back, waits for the season's episodes to be listed again before scrolling.
        compose.waitUntil(15_000) { viewModel.uiState.value.currentSeasonEpisodes.isNotEmpty() }
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("${first.episodeNumber}. ${first.name}"))
        compose.onNodeWithText("${first.episodeNumber}. ${first.name}").performClick()
        compose.waitUntil(10_000) { !viewModel.uiState.value.nativeAdUrl.isNullOrBlank() }
        assertTrue(viewModel.uiState.value.currentScreen is Screen.Details)
        compose.runOnUiThread { viewModel.closeNativeAd() }
        compose.waitUntil(10_000) { (viewModel.uiState.value.currentScreen as? Screen.Player)?.tvEpisode == first.episodeNumber }
        // The player opened after the ad keeps season 1 from the details page.
        assertEquals(1, (viewModel.uiState.value.currentScreen as Screen.Player).tvSeason)
    }
}
