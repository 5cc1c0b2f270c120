/*
 * Checks the update notice at start and announcements in the player by launching MainActivity with
 * ActivityScenario, with UpdatesStub setting the latest version and status the servers report.
 * Before each test the version equals the app's, the status is active and the kill_switch
 * preferences are cleared. Tests wait on visible text through the empty compose rule or poll the
 * view model's state; versionsCompareByNumericParts calls isVersionOutdated alone.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.data.dismissedAnnouncementsFlow
import com.lanrelin.plus.data.isVersionOutdated
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.stubs.UpdatesStub
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The update notice and the kill switch at the start, and announcements in the player (the app is version 1.0.0.3). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UpdatesJobsTest {

    init {
        StubServers.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun serviceAsUsual() {
        // Same as the app's version, so no update notice unless a test raises it.
        UpdatesStub.latestVersion = "1.0.0.3"
        UpdatesStub.status = "active"
        // The status a former test's start cached (72 h) is not this start's.
        RuntimeEnvironment.getApplication().getSharedPreferences("kill_switch", 0).edit().clear().commit()
    }

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /**
     * Waits up to 60 s by default for at least one substring match.
     */
    private fun shown(text: String, ms: Long = 60_000) = compose.waitUntil(ms) { count(text) > 0 }

    @Test
    fun aNewerVersionShowsTheUpdateNoticeUntilLater() {
        UpdatesStub.latestVersion = "1.1.0"
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("Update available: 1.1.0")
            shown("Bug fixes and a faster player.")
            compose.onNodeWithText("Later").performClick()
            compose.waitUntil(5_000) { count("Update available") == 0 }
        }
    }

    // Polls the view model's state from the test thread, letting the start's background work run between looks.
    private fun awaitState(scenario: ActivityScenario<MainActivity>, ok: (MainUiState) -> Boolean) {
        // Up to 60 looks a second apart; the state is read on the main thread through onActivity,
        // then tested here.
        repeat(60) {
            var state: MainUiState? = null
            scenario.onActivity { state = ViewModelProvider(it)[MainViewModel::class.java].uiState.value }
            if (ok(state!!)) return
            Thread.sleep(1_000)
        }
    }

    private fun openAnimePlayer(scenario: ActivityScenario<MainActivity>) {
        awaitState(scenario) { s -> s.trendingAnime.any { it.title == "Lantern Harbor" } }
        // Scrolls the first scrollable container until Trending Anime is laid out, so its item can
        // be clicked.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Trending Anime"))
        compose.onAllNodesWithText("Lantern Harbor")[0].performClick()
        shown("12 episodes")
        compose.onNodeWithText("Episode 1").performClick()
    }

    @Test
    fun aDismissedAnnouncementStaysDismissedAfterARestart() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openAnimePlayer(scenario)
            shown("New servers added")
            compose.onNodeWithText("Dismiss").performClick()
            // Dismissing New servers added brings up Subtitles in more languages in its place.
            shown("Subtitles in more languages")
            assertTrue(count("New servers added") == 0)
            // The app saves the dismissal in the view model's scope: closing before it is written would lose it.
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); "7" in runBlocking { AppDataStore.dismissedAnnouncementsFlow.first() } }
        }
        // A second launch reads the stored dismissals, so the dismissed announcement stays gone.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openAnimePlayer(scenario)
            shown("Subtitles in more languages")
            assertTrue(count("New servers added") == 0)
        }
    }

    @Test
    fun versionsCompareByNumericParts() {
        // A null latest version never counts as outdated.
        assertFalse(isVersionOutdated("1.0.0.3", null))
        // Missing parts count as zero: 1.2 equals 1.2.0.
        assertFalse(isVersionOutdated("1.2", "1.2.0"))
        // 1.2-beta is outdated against 1.1, so a part like 2-beta does not count as 2.
        assertTrue(isVersionOutdated("1.2-beta", "1.1"))
        // Parts compare as numbers: 9 < 10, so 1.9 is outdated against 1.10, unlike a string
        // comparison.
        assertTrue(isVersionOutdated("1.9", "1.10"))
        assertFalse(isVersionOutdated("2.0", "1.10"))
    }
}
