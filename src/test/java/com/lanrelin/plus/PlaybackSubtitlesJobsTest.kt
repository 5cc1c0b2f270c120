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
import com.lanrelin.plus.stubs.PlaybackStub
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

/** Playback jobs of issue 8, part C: episodes played from the details page (PlayClick). The subtitle job's test is not finished yet. */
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
