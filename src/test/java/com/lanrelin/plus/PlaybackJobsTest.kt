package com.lanrelin.plus

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.getMovieTvPlayerSources
import com.lanrelin.plus.data.stubUrl
import java.net.HttpURLConnection
import java.net.URL
import com.lanrelin.plus.ui.screens.WebViewPlaybackBridge
import com.lanrelin.plus.viewmodel.openPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Playback jobs (issue 8) through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlaybackJobsTest : DemoSessionTestBase() {

    private fun homeTitle(title: String): TmdbMovie {
        compose.waitUntil(30_000) { viewModel.uiState.value.trendingMovies.any { it.title == title } }
        return viewModel.uiState.value.trendingMovies.first { it.title == title }
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    private fun playerWebView(): WebView {
        compose.waitUntil(10_000) { findWebView(compose.activity.window.decorView) != null }
        return findWebView(compose.activity.window.decorView)!!
    }

    private fun waitForLoadedUrl(url: String) {
        compose.waitUntil(10_000) { compose.runOnIdle { shadowOf(playerWebView()).lastLoadedUrl } == url }
    }

    // What the backend stand-in holds now (ApiClient keeps GET replies in a cache).
    private fun backendGet(endpoint: String): String {
        val connection = URL(stubUrl("https://api.media-portal.example/s/$endpoint")).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${ApiClient.token}")
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    @Test
    fun playAMovieThroughTheEmbedServersAndSwitchServer() {
        val movie = homeTitle("Iron Tide")
        val vidsrc = getMovieTvPlayerSources().first { it.id == "vidsrc" }
        compose.runOnUiThread { viewModel.openPlayer(movie, vidsrc) }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("Servers").fetchSemanticsNodes().isNotEmpty() }
        waitForLoadedUrl("https://vidsrc.sh/embed/movie/${movie.tmdbID}")

        compose.onNodeWithText("Videasy").performClick()
        waitForLoadedUrl("https://player.videasy.ws/embed/movie/${movie.tmdbID}")
    }

    @Test
    fun leavingThePlayerSavesProgressIntoContinueWatchingAndHistory() {
        val movie = homeTitle("Iron Tide")
        val videasy = getMovieTvPlayerSources().first { it.id == "videasy" }
        compose.runOnUiThread { viewModel.openPlayer(movie, videasy) }
        waitForLoadedUrl("https://player.videasy.ws/embed/movie/${movie.tmdbID}")

        // What the page's tracking script does while the video plays.
        val bridge = compose.runOnIdle { shadowOf(playerWebView()).getJavascriptInterface("lanrelinPlayback") } as WebViewPlaybackBridge
        bridge.onTimeUpdate(95.0)
        compose.runOnUiThread { viewModel.goBack() }

        compose.waitUntil(15_000) { viewModel.uiState.value.continueWatching.any { it.movie?.tmdbID == movie.tmdbID } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Continue Watching").fetchSemanticsNodes().isNotEmpty() }
        val item = viewModel.uiState.value.continueWatching.first { it.movie?.tmdbID == movie.tmdbID }
        assertEquals(95_000L, item.positionMs)
        val saved = runBlocking { viewModel.repository.watchProgressFlow(movie.tmdbID.toString()).first() }
        assertEquals(95_000L, saved.first)
        compose.waitUntil(10_000) {
            val history = JSONArray(backendGet("history.php"))
            (0 until history.length()).any { history.getJSONObject(it).optString("media_id") == movie.tmdbID.toString() }
        }
    }
}
