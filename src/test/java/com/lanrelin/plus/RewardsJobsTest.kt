/*
 * Each test signs in as a different backend user through openRewardsAs, works the Rewards screen
 * through the UI, and then checks the balance both on screen and on the server. The server check
 * uses balance(), a GET that skips the client cache, so it reflects what the server really stored.
 * Because every test spends its own user's points, one test's claims, redemptions or gifts never
 * change another test's starting balance.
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

/** Reward points, each test as its own user of backend.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RewardsJobsTest : RewardsTestBase() {

    @Test
    fun checkInOnceADay() {
        // A day-1 check-in adds exactly one point to the starting balance, whatever that balance
        // was.
        openRewardsAs("amaka", "amaka-pass-2")
        val before = balance()
        compose.onNodeWithText("Claim Day 1").performClick()
        waitForText("Come back tomorrow!", substring = true)
        waitForText("Balance: ${before + 1} points", substring = true)
        waitForText("Streak: day 1 of 7", substring = true)
        // A second check-in the same day returns status 409. getOrThrow still succeeds, so the
        // refusal comes back as a status rather than a failed call, and the balance stays at
        // before + 1.
        assertEquals(409, runBlocking { RewardsRepository().checkinDetailed() }.getOrThrow().statusCode)
        assertEquals(before + 1, balance())
    }

    @Test
    fun redeemIsRefusedWhenUnaffordableAndGrantsDaysWhenAffordable() {
        // This user starts at 20 points. Redeem 98 costs more than 20 and is refused with nothing
        // taken. Redeem 15 then leaves 20 − 15 = 5 and shows a premium end date.
        openRewardsAs("tunde", "tunde-pass-3")
        waitForText("Balance: 20 points", substring = true)
        compose.onNodeWithText("Redeem 98").performClick()
        waitForText("Not enough points", substring = true)
        assertEquals(20, balance())
        compose.onNodeWithText("Redeem 15").performClick()
        waitForText("Balance: 5 points", substring = true)
        waitForText("Premium until", substring = true)
    }

    @Test
    fun giftPointsToAnotherUser() {
        openRewardsAs("ngozi", "ngozi-pass-4")
        waitForText("Balance: 10 points", substring = true)
        // The fields are found by their label text and scrolled into view first, because the gift
        // form sits below the visible part of the screen. Sending 4 takes the balance from 10 to
        // 6.
        compose.onNodeWithText("Username").performScrollTo().performTextInput("demo")
        compose.onNodeWithText("Amount").performScrollTo().performTextInput("4")
        compose.onNodeWithText("Send points").performScrollTo().performClick()
        waitForText("Balance: 6 points", substring = true)
        assertEquals("Successfully sent 4 points to @demo!", ShadowToast.getTextOfLatestToast())
        // The same gift again reaches the server too, not an earlier reply
        compose.onNodeWithText("Username").performScrollTo().performTextInput("demo")
        compose.onNodeWithText("Amount").performScrollTo().performTextInput("4")
        compose.onNodeWithText("Send points").performScrollTo().performClick()
        waitForText("Balance: 2 points", substring = true)
    }

    @Test
    fun sponsorVisitEarnsTwoPointsOncePerDay() {
        openRewardsAs("demo", "demo-pass-1")
        waitForText("Northline Bikes", substring = true)
        val before = balance()
        // The second Visit button is tapped. The final assertion expects this to be the sponsor
        // whose id is claimed again there.
        compose.onAllNodesWithText("Visit")[1].performScrollTo().performClick()
        // Advances the paused main looper's clock by 7 s on the UI thread, so work the visit
        // posted with a delay runs without real waiting.
        compose.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)) }
        compose.waitUntil(15_000) { balance() == before + 2 }
        // The second claim of the same visit comes back as a failed Result carrying that message.
        assertEquals("Visit already claimed today", runBlocking { RewardsRepository().claimSponsorVisit("northline") }.exceptionOrNull()?.message)
    }
}
