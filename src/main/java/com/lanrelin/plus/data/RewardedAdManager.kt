/*
 * Runs one rewarded-ad round. It gets the start data from the repository on the IO dispatcher and
 * reports any failure to onError. Otherwise it opens RewardedAdActivity with the ad URL, token and
 * minimum watch time. After a fixed wait it reloads the state and passes the balance to onEarned.
 */
package com.lanrelin.plus.data

import android.content.Intent
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fetches SSV params, opens the rewarded ad, then refreshes balance. */
object RewardedAdManager {

    /**
     * The delay adds two more seconds, so minWatchSec 5 waits 9 seconds.
     */
    private const val MIN_WATCH_BUFFER_SEC = 2L

    fun launch(
        activity: ComponentActivity,
        repo: RewardsRepository = RewardsRepository(),
        onEarned: (Int) -> Unit,
        onError: (String) -> Unit
    ) {
        // Each call creates its own scope, which is not tied to the activity's lifecycle.
        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            val start = withContext(Dispatchers.IO) { repo.adStart() }
            start.exceptionOrNull()?.let { e ->
                onError(e.message ?: "Could not start ad")
                return@launch
            }
            val (token, adUrl, minWatchSec) = start.getOrThrow()

            val intent = Intent(activity, RewardedAdActivity::class.java).apply {
                putExtra("ad_url", adUrl)
                putExtra("ssv_token", token)
                putExtra("min_watch_sec", minWatchSec)
            }
            activity.startActivity(intent)

            // Wait out the minimum watch time plus a buffer before refreshing the balance.
            delay((minWatchSec + MIN_WATCH_BUFFER_SEC + 2) * 1000)
            val state = withContext(Dispatchers.IO) { repo.getState() }
            // A failed state fetch calls neither callback.
            state.onSuccess { s -> onEarned(s.balance) }
        }
    }
}
