package com.lanrelin.plus

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.toggleWatchlist
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Job 30 for a signed-in viewer: a title of my list moved into a local folder and shown there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FoldersJobsTest {

    init {
        StubServers.start()
        val reply = JSONObject(runBlocking { ApiClient.login("demo", "demo-pass-1") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), 1, "Demo", null)
        UserDataStore.customFolders.clear()
        UserDataStore.folderAssignments.clear()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) = compose.waitUntil(20_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun waitFor(text: String, present: Boolean = true) = waitFor(hasText(text), present)

    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        compose.onAllNodes(matcher)[0].performClick()
    }

    private fun openDialog(matcher: SemanticsMatcher) {
        click(matcher)
        waitFor(isDialog())
    }

    private fun closeDialog(button: String) {
        click(hasText(button) and hasAnyAncestor(isDialog()))
        waitFor(isDialog(), present = false)
    }

    private fun ironTide() = viewModel.uiState.value.trendingMovies.first { it.displayTitle == "Iron Tide" }

    @Test
    fun job30_moveATitleOfMyListIntoALocalFolder() {
        compose.waitUntil(30_000) { UserDataStore.username == "demo" && viewModel.uiState.value.trendingMovies.isNotEmpty() }
        compose.runOnUiThread { viewModel.toggleWatchlist(ironTide()) }
        click(hasContentDescription("Menu"))
        click(hasText("My List") and hasClickAction())
        waitFor("Iron Tide")

        // The new-folder dialog's text field keeps Compose from idling under Robolectric: the folder is made as its Create does.
        compose.runOnUiThread { UserDataStore.customFolders.add("Weekend"); UserDataStore.saveSettings() }

        openDialog(hasContentDescription("Move to folder"))
        click(hasText("Weekend") and hasAnyAncestor(isDialog()))
        closeDialog("Save")
        assertEquals("Weekend", UserDataStore.folderAssignments[ironTide().watchlistKey])

        click(hasText("Main Watchlist") and hasClickAction())
        waitFor("Nothing saved here yet.")
        click(hasText("Weekend") and hasClickAction())
        waitFor("Iron Tide")
    }
}
