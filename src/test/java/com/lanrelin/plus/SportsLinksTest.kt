package com.lanrelin.plus

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.lanrelin.plus.stubs.StubServers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The ways into a match from outside: a livetv://sports link and a live-match push. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SportsLinksTest {

    init {
        StubServers.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Points the intent at MainActivity; use closes the scenario after the wait, so every launch
     * starts its own activity.
     */
    private fun launch(intent: Intent, text: String) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aSportsLinkWithAnIdOpensTheMatch() =
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("livetv://sports/soccer/esp.1?id=m103")), "Santiago Bernabeu")

    @Test
    fun aSportsLinkWithoutAnIdOpensTheMatchList() =
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("livetv://sports/soccer")), "All Matches")

    /**
     * mediaId is put as null, so matchId m102 alone decides where the push leads.
     */
    @Test
    fun aMatchPushOpensTheMatch() =
        launch(Intent().putExtra("mediaId", null as String?).putExtra("matchId", "m102").putExtra("fromNotification", true), "Anfield")
}
