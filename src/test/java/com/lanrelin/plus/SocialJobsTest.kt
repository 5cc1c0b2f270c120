package com.lanrelin.plus

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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

/** Jobs 36-41 (issue 12): comments, moderation, my activity, notifications, messages, pushes, as a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SocialJobsTest {

    init {
        StubServers.start()
        val reply = JSONObject(runBlocking { ApiClient.login("demo", "demo-pass-1") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), 1, "Demo", null)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String, ms: Long = 15_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun vm() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun fresh(endpoint: String, params: Map<String, Any?>) =
        runBlocking { ApiClient.request(endpoint, "GET", params, bypassCache = true) }!!

    @Test
    fun notificationsInboxMarksAllReadAndDeletes() {
        waitForText("Trending Movies", 30_000)
        compose.onNodeWithContentDescription("Notifications").performClick()
        waitForText("Welcome to LanreLin+")
        compose.onNodeWithText("Mark all read").performClick()
        compose.waitUntil(10_000) {
            JSONArray(fresh("notifications.php", mapOf("unread" to 1))).length() == 0
        }
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitForText("No notifications yet")
        assertEquals(0, JSONArray(fresh("notifications.php", mapOf("limit" to 20))).length())
    }

    @Test
    fun messagesOpenMarksReadAndLinkOpensOutside() {
        waitForText("Trending Movies", 30_000)
        compose.runOnUiThread { vm().openMessages() }
        waitForText("Maintenance on Sunday")
        compose.onNodeWithText("New: shared folders").performClick()
        compose.waitUntil(10_000) {
            JSONObject(fresh("messages.php", mapOf("limit" to 50, "unread" to 1))).getInt("unread_count") == 1
        }
        compose.onNodeWithText("Learn more").performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.endsWith("/news/shared-folders"))
    }
}
