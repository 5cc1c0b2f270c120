package com.lanrelin.plus

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.launch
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

    /**
     * Runs a suspending step on the main looper, as the app's own coroutines run, and waits for it. A DataStore edit runs its
     * change in the caller's context, so a runBlocking edit on the main thread can wait forever behind an app edit queued there.
     */
    protected fun onMain(step: suspend () -> Unit) {
        val job = viewModel.viewModelScope.launch { step() }
        waitForState { job.isCompleted }
    }

    /** Shorts → the drama's page (its chapter count shown), and with [watch] on through WATCH NOW to its first episode. */
    protected fun openDrama(drama: String, episodes: Int, watch: Boolean = false) {
        waitForText("Shorts")
        compose.onAllNodesWithText("Shorts").onFirst().performClick()
        waitForText(drama)
        compose.onAllNodesWithText(drama).onFirst().performClick()
        waitForText("Chapters ($episodes)")
        if (!watch) return
        compose.onNodeWithText("WATCH NOW").performClick()
        waitForText("EP 1 / $episodes")
    }

    /** Waits on state outside the UI: work posted to the main looper (a coroutine resuming on Dispatchers.Main) runs only when it is idled. */
    protected fun waitForState(ms: Long = 20_000, condition: () -> Boolean) = compose.waitUntil(ms) {
        ShadowLooper.idleMainLooper()
        condition()
    }
}
