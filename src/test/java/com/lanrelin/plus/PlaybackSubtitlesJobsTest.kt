package com.lanrelin.plus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.CleanStreamResolver
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.getMovieTvPlayerSources
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.closeNativeAd
import com.lanrelin.plus.viewmodel.openPlayer
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Playback jobs of issue 8, part C: subtitles found online, picked, downloaded and uploaded; episodes played from the details page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlaybackSubtitlesJobsTest {

    init {
        StubServers.start()
        val reply = JSONObject(runBlocking { ApiClient.login("demo", "demo-pass-1") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), 1, "Demo", null)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun shown(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun homeTitle(title: String, tv: Boolean = false): TmdbMovie {
        val list = { if (tv) viewModel.uiState.value.trendingTv else viewModel.uiState.value.trendingMovies }
        compose.waitUntil(30_000) { list().any { it.displayTitle == title } }
        return list().first { it.displayTitle == title }
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    private fun page(url: String) = URL(stubUrl(url)).readText()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    // The resolver posts plain (synchronous) messages, which wait behind the window's frame: let a frame pass.
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    private fun subtitleUri(): Uri? = compose.runOnIdle {
        viewModel.activeExoPlayer?.currentMediaItem?.localConfiguration?.subtitleConfigurations?.firstOrNull()?.uri
    }

    // What an embed page does in Clean HD's hidden WebView: its video element asks for the stream.
    private fun embedPageRequestsItsVideo(sessionKey: String) {
        val field = CleanStreamResolver::class.java.getDeclaredField("activeSessionWebViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val sessions = field.get(null) as Map<String, List<WebView>>
        compose.waitUntil(20_000) { tick(); sessions[sessionKey]?.isNotEmpty() == true }
        val view = sessions.getValue(sessionKey).first()
        val embedUrl = compose.runOnIdle { shadowOf(view).lastLoadedUrl }
        val media = Regex("src=\"([^\"]+)\"").find(page(embedUrl))!!.groupValues[1]
        compose.runOnUiThread { shadowOf(view).webViewClient.onLoadResource(view, media) }
    }

    @Test
    fun searchPickAndUploadSubtitlesInTheCleanHdPlayer() {
        val movie = homeTitle("Iron Tide")
        compose.runOnUiThread { viewModel.openPlayer(movie, getMovieTvPlayerSources().first { it.id == "server0_clean" }) }
        embedPageRequestsItsVideo("movie_${movie.tmdbID}")
        compose.waitUntil(15_000) { tick(); subtitleUri()?.toString()?.contains("sub/api.php") == true }

        // Search: SubDL's releases of the title in the viewer's language; the one picked plays.
        compose.onNodeWithText("Subtitles").performClick()
        shown("Iron.Tide.2024.1080p.WEB (en, 1080p)")
        compose.onNodeWithText("Iron.Tide.2024.1080p.WEB (en, 1080p)").performClick()
        shown("Subtitle: Iron.Tide.2024.1080p.WEB.srt")
        compose.waitUntil(10_000) { subtitleUri()?.scheme == "file" }
        assertTrue(File(subtitleUri()!!.path!!).readText().contains("Iron.Tide.2024.1080p.WEB"))

        // A subtitle site: its download link is caught, renamed, downloaded, uploaded and applied.
        compose.onNodeWithText("Find online").performClick()
        val site = compose.runOnIdle { findWebView(compose.activity.window.decorView)!! }
        val searchUrl = compose.runOnIdle { shadowOf(site).lastLoadedUrl }
        assertEquals("https://www.subs-host.example/sub/get.php?search=Iron%2BTide", searchUrl)
        val link = Regex("href=\"([^\"]+\\.srt)\"").find(page(searchUrl))!!.groupValues[1]
        compose.runOnUiThread { assertTrue(shadowOf(site).webViewClient.shouldOverrideUrlLoading(site, request(link))) }
        shown("Subtitle File Name")
        compose.onNodeWithText("900002-en-1080p.srt").performTextReplacement("Iron Tide custom.srt")
        compose.onNodeWithText("Save & Apply").performClick()
        shown("Subtitle Applied: Iron Tide custom.srt")
        val uploaded = "https://www.mirror-one.example/sub/custom/movie_${movie.tmdbID}_1.srt"
        compose.waitUntil(10_000) { subtitleUri()?.toString() == uploaded }
        assertTrue(StubServers.playback.customSubs.getValue("sub/custom/movie_${movie.tmdbID}_1.srt").contains("Iron.Tide.2024.1080p.WEB"))
        val prefs = compose.activity.getSharedPreferences("lanrelin_custom_subs", Context.MODE_PRIVATE)
        assertEquals(uploaded, prefs.getString("custom_sub_movie_${movie.tmdbID}", null))

        // The viewer's own file goes the same way.
        val mine = File(compose.activity.cacheDir, "mine.srt").apply { writeText("1\r\n00:00:01,000 --> 00:00:02,000\r\nMine\r\n") }
        compose.onNodeWithText("Upload subtitle").performClick()
        compose.runOnIdle {
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(mine)))
        }
        shown("Subtitle: mine.srt")
        assertTrue(StubServers.playback.customSubs.getValue("sub/custom/movie_${movie.tmdbID}_2.srt").contains("Mine"))
    }

    @Test
    fun anEpisodeOnTheDetailsPagePlaysAndEverySecondPlayWaitsForAnAd() {
        val show = homeTitle("Harbor Lights", tv = true)
        compose.runOnUiThread { viewModel.navigateTo(Screen.Details(show)) }
        compose.waitUntil(15_000) { viewModel.uiState.value.currentSeasonEpisodes.size >= 2 }
        val (first, second) = viewModel.uiState.value.currentSeasonEpisodes
        compose.waitUntil(15_000) { com.lanrelin.plus.data.FeatureGate.refreshComplete.value }

        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("${second.episodeNumber}. ${second.name}"))
        compose.onNodeWithText("${second.episodeNumber}. ${second.name}").performClick()
        compose.waitUntil(10_000) { (viewModel.uiState.value.currentScreen as? Screen.Player)?.tvEpisode == second.episodeNumber }

        compose.runOnUiThread { viewModel.goBack() }
        compose.waitUntil(15_000) { viewModel.uiState.value.currentSeasonEpisodes.isNotEmpty() }
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("${first.episodeNumber}. ${first.name}"))
        compose.onNodeWithText("${first.episodeNumber}. ${first.name}").performClick()
        compose.waitUntil(10_000) { !viewModel.uiState.value.nativeAdUrl.isNullOrBlank() }
        assertTrue(viewModel.uiState.value.currentScreen is Screen.Details)
        compose.runOnUiThread { viewModel.closeNativeAd() }
        compose.waitUntil(10_000) { (viewModel.uiState.value.currentScreen as? Screen.Player)?.tvEpisode == first.episodeNumber }
        assertEquals(1, (viewModel.uiState.value.currentScreen as Screen.Player).tvSeason)
    }
}
