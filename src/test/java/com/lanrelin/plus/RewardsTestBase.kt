package com.lanrelin.plus

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.robolectric.RuntimeEnvironment

/** What both rewards test classes share: the stand-ins, a saved demo session, and opening Rewards as another user. */
abstract class RewardsTestBase {

    init {
        StubServers.start()
        val reply = JSONObject(runBlocking { ApiClient.login("demo", "demo-pass-1") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), 1, "Demo", null)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    protected fun waitForText(text: String, ms: Long = 15_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** After the start, signs in as [user] and opens Rewards from the drawer's route. */
    protected fun openRewardsAs(user: String, password: String) {
        waitForText("Trending Movies", 30_000)
        ApiClient.memoryCache.clear()
        ApiClient.token = JSONObject(runBlocking { ApiClient.login(user, password) }!!).getString("token")
        compose.runOnUiThread { ViewModelProvider(compose.activity)[MainViewModel::class.java].navigateTo(Screen.Rewards) }
        waitForText("Balance:")
    }

    protected fun balance() = JSONObject(runBlocking { ApiClient.request("rewards/state.php", "GET", null, bypassCache = true) }!!).getInt("balance")
}
