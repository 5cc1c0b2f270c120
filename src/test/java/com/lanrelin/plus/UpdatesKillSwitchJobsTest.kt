/*
 * Checks that a maintenance status from the update stub replaces the app with the kill-switch
 * screen: the stub servers start as the test instance is built, the status is set before launch,
 * then the test polls the activity's MainViewModel and waits for the screen's two texts.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.stubs.UpdatesStub
import com.lanrelin.plus.viewmodel.MainViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The kill switch, in a JVM of its own (after other starts in one JVM it was not seen). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UpdatesKillSwitchJobsTest {

    init {
        StubServers.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theKillSwitchShowsItsScreenInsteadOfTheApp() {
        UpdatesStub.status = "maintenance"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(60) {
                // The loop never breaks: once killSwitchStatus is non-null, later passes only skip
                // the sleep, so polling lasts at most about 60 seconds.
                var seen = false
                scenario.onActivity { seen = ViewModelProvider(it)[MainViewModel::class.java].uiState.value.killSwitchStatus != null }
                if (!seen) Thread.sleep(1_000)
            }
            for (text in listOf("LanreLin+ is unavailable", "Down for maintenance. Back soon.")) {
                // Each text gets its own 60-second wait, and waitUntil throws on timeout, which
                // fails the test.
                compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }
}
