/*
 * Both tests press a Rewards button that starts another activity. Robolectric only records such
 * starts, so each test drains the recorded starts until the expected Intent appears, discarding
 * any others ahead of it. The ad test then builds RewardedAdActivity from the captured Intent and
 * advances the main looper's clock so the ad's countdown completes. It checks that 5 points land
 * on the server and on screen. The checkout test checks only that a VIEW intent to the payment
 * page was sent and that premium access stays off.
 */
package com.lanrelin.plus

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.RewardedAdActivity
import com.lanrelin.plus.data.RewardsRepository
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The rewarded ad and the premium checkout, which start other activities. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RewardsPaidJobsTest : RewardsTestBase() {

    @Test
    fun rewardedAdAddsPointsAfterTheCountdown() {
        openRewardsAs("amaka", "amaka-pass-2")
        val before = balance()
        compose.onNodeWithText("Watch an ad").performScrollTo().performClick()
        var started: android.content.Intent? = null
        compose.waitUntil(30_000) {
            // Idling runs the click's pending main-thread work. The sequence then pulls
            // nextStartedActivity until it returns null, keeping the first match and dropping
            // everything before it.
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.component?.className == RewardedAdActivity::class.java.name }?.also { started = it } != null
        }
        Thread.sleep(3_500)
        // Robolectric never creates the activity behind startActivity, so the test builds it from
        // the captured Intent and setup() takes it through create, start and resume.
        Robolectric.buildActivity(RewardedAdActivity::class.java, started).setup()
        // Five seconds of looper time let the ad activity's countdown run out. The server balance
        // must then reach before + 5.
        compose.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) }
        compose.waitUntil(15_000) { balance() == before + 5 }
        // Another 8 s of looper time pass before the on-screen balance is expected to show the
        // same total.
        compose.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)) }
        waitForText("Balance: ${before + 5} points", substring = true)
    }

    @Test
    fun checkoutOpensThePaymentPageAndTheUserStaysUnpaid() {
        openRewardsAs("ngozi", "ngozi-pass-4")
        compose.onNodeWithText("Get premium").performClick()
        var opened: android.content.Intent? = null
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.dataString?.contains("/www.app-host.example/s/payment/pay.php?token=") == true }?.also { opened = it } != null
        }
        assertEquals(android.content.Intent.ACTION_VIEW, opened!!.action)
        waitForText("Get premium", substring = true)
        // Leaving checkout without paying keeps hasPremiumAccess false.
        assertEquals(false, com.lanrelin.plus.data.UserDataStore.hasPremiumAccess)
    }
}
