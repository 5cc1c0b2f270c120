package com.lanrelin.plus

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** What the job tests that start signed in as demo share: the stand-ins, a saved demo session and the started app. */
abstract class DemoSessionTestBase(effectContext: CoroutineContext = EmptyCoroutineContext) {

    init {
        StubServers.start()
        val reply = JSONObject(runBlocking { ApiClient.login("demo", "demo-pass-1") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), 1, "Demo", null)
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(effectContext)

    protected val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    protected fun waitForText(text: String, substring: Boolean = false, ms: Long = 20_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits on state outside the UI: work posted to the main looper (a coroutine resuming on Dispatchers.Main) runs only when it is idled. */
    protected fun waitForState(ms: Long = 20_000, condition: () -> Boolean) = compose.waitUntil(ms) {
        ShadowLooper.idleMainLooper()
        condition()
    }
}
