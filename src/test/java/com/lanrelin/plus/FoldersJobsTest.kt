package com.lanrelin.plus

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.toggleWatchlist
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * A local folder for my list, a collaborative folder shared between two users, and my watchlist shared as one. The screens' own
 * coroutine scopes resume on the test's clock, as they resume on the main thread in the app (by default they would
 * go on after an IO call on its thread, where the collaboration screens' toasts can't show).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FoldersJobsTest : DemoSessionTestBase(StandardTestDispatcher()) {

    init {
        UserDataStore.customFolders.clear()
        UserDataStore.folderAssignments.clear()
    }

    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) = compose.waitUntil(20_000) {
        ShadowLooper.idleMainLooper()
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun waitFor(text: String, present: Boolean = true) = waitFor(hasText(text), present)

    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        compose.onAllNodes(matcher)[0].performClick()
    }

    private fun click(text: String) = click(hasText(text) and hasClickAction())

    private fun type(label: String, value: String) {
        waitFor(label)
        compose.onAllNodes(hasText(label) and hasSetTextAction())[0].performTextReplacement(value)
    }

    // Under Robolectric, Compose never idles while a dialog holding a text field is open (its window waits on
    // frames that the idling loop never advances), so in such a dialog the test steps the clock itself and
    // acts on the dialog's semantics directly.
    private fun step() {
        ShadowLooper.idleMainLooper()
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(5)
    }

    private fun dialogNodes(): List<SemanticsNode> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        fun roots(view: View): List<ViewRootForTest> = (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } } ?: emptyList())
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return roots(dialog.window!!.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun inDialog(text: String): SemanticsNode {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            step()
            dialogNodes().firstOrNull { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
            }?.let { return it }
        }
        error("\"$text\" not shown in a dialog")
    }

    private fun typeInDialog(label: String, value: String) =
        inDialog(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))

    private fun clickInDialog(text: String) {
        inDialog(text).config[SemanticsActions.OnClick].action!!()
        val deadline = System.currentTimeMillis() + 20_000
        while (ShadowDialog.getLatestDialog()?.isShowing == true) {
            check(System.currentTimeMillis() < deadline) { "the dialog stayed open after \"$text\" (${ShadowToast.getTextOfLatestToast()})" }
            step()
        }
    }

    private fun ironTide() = viewModel.uiState.value.trendingMovies.first { it.displayTitle == "Iron Tide" }

    @Test
    fun moveATitleOfMyListIntoANewLocalFolder() {
        waitForState(30_000) { UserDataStore.username == "demo" && viewModel.uiState.value.trendingMovies.isNotEmpty() }
        compose.runOnUiThread { viewModel.toggleWatchlist(ironTide()) }
        click(hasContentDescription("Menu"))
        click("My List")
        waitFor("Iron Tide")

        click(hasContentDescription("New Folder"))
        typeInDialog("Folder name", "Weekend")
        clickInDialog("Create")
        assertEquals(listOf("Weekend"), UserDataStore.customFolders.toList())

        click(hasContentDescription("Move to folder"))
        inDialog("Weekend").config[SemanticsActions.OnClick].action!!()
        clickInDialog("Save")
        assertEquals("Weekend", UserDataStore.folderAssignments[ironTide().watchlistKey])

        click("Main Watchlist")
        waitFor("Nothing saved here yet.")
        click("Weekend")
        waitFor("Iron Tide")
    }

    private fun folderItems(folderId: Int) =
        JSONObject(runBlocking { ApiClient.getCollabFolderItems(folderId) }!!).getJSONArray("items")

    private fun openCollaborations() {
        click(hasContentDescription("Menu"))
        click("My List")
        click(hasContentDescription("Collaborations"))
        waitFor("New Collaboration")
    }

    @Test
    fun shareAFolderInviteASecondUserAddAndRemoveAnItem() {
        waitForState(30_000) { UserDataStore.username == "demo" }
        // demo makes the folder and invites amaka, found by the user search.
        openCollaborations()
        click("New Collaboration")
        typeInDialog("Folder name", "Movie Night")
        typeInDialog("Username", "amak")
        inDialog("Amaka O.").config[SemanticsActions.OnClick].action!!()
        clickInDialog("Create & Invite")
        waitFor("Movie Night")
        waitFor("0 items · 1 members")
        // She lets members invite too.
        click("Movie Night")
        click("Members can invite")
        waitFor(hasText("Members can invite") and isOn())

        // amaka signs in, sees the invitation and accepts it.
        click("Settings")
        click("Log out")
        type("Email or username", "amaka")
        type("Password", "amaka-pass-2")
        click("Log In")
        waitForState(20_000) { UserDataStore.username == "amaka" }
        openCollaborations()
        waitFor("From @demo")
        click("Accept")
        waitFor("0 items · 2 members")

        // She adds a title from its page to the folder.
        click("Home")
        click(hasText("Iron Tide") and hasClickAction())
        click("Shared folder")
        clickInDialog("Movie Night")

        // The folder shows it, with who added it; she removes it again.
        click("Home")
        openCollaborations()
        click("Movie Night")
        waitFor("Added by @amaka")
        waitFor("Members (2)")
        waitFor("Invite") // a member may invite, as demo allowed
        val folderId = (viewModel.uiState.value.currentScreen as Screen.CollabFolder).folderId
        assertEquals(900002, folderItems(folderId).getJSONObject(0).getInt("tmdb_id"))

        click("Remove")
        clickInDialog("Remove item")
        waitFor("No items in this folder yet.")
        assertEquals(0, folderItems(folderId).length())
    }

    @Test
    fun anItemOfACollaborativeFolderOpensItsDetails() {
        waitForState(30_000) { UserDataStore.username == "demo" }
        val folderId = JSONObject(runBlocking { ApiClient.createCollabFolder("Film Club") }!!).getInt("folder_id")
        runBlocking { ApiClient.addCollabFolderItem(folderId, "900003", "movie") }
        openCollaborations()
        click("Film Club")
        click("Lagos After Dark")
        waitFor(hasText("1h 45m", substring = true)) // its runtime, which only the title's own page loads
        assertEquals(900003L, (viewModel.uiState.value.currentScreen as Screen.Details).movie.tmdbID)
        runBlocking { ApiClient.leaveCollabFolder(folderId) } // the other tests count the folders' items
    }

    @Test
    fun shareMyWatchlistAsAFolder() {
        waitForState(30_000) { UserDataStore.username == "demo" }
        // Iron Tide, which the local folder test may have saved already in these stand-ins; tunde, whom the shared folder test does not invite.
        runBlocking { ApiClient.addToWatchlist("900002", "movie") }
        openCollaborations()
        click("Share Watchlist")
        typeInDialog("Folder name", "Demo picks")
        typeInDialog("Username", "tunde")
        clickInDialog("Share")
        waitFor("Demo picks")
        waitFor("1 items · 1 members")
        runBlocking { ApiClient.removeFromWatchlist("900002", "movie") }
    }
}
