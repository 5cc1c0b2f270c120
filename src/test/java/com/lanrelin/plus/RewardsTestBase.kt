package com.lanrelin.plus

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** What both rewards test classes share beyond the started app: opening Rewards as another user. */
abstract class RewardsTestBase : DemoSessionTestBase() {

    /** After the start, signs in as [user] and opens Rewards from the drawer's route. */
    protected fun openRewardsAs(user: String, password: String) {
        waitForText("Trending Movies", substring = true, ms = 30_000)
        ApiClient.token = JSONObject(runBlocking { ApiClient.login(user, password) }!!).getString("token")
        compose.runOnUiThread { viewModel.navigateTo(Screen.Rewards) }
        waitForText("Balance:", substring = true)
    }

    protected fun balance() = JSONObject(runBlocking { ApiClient.request("rewards/state.php", "GET", null, bypassCache = true) }!!).getInt("balance")
}
