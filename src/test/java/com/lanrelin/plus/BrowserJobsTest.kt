/*
 * Drives the in-app browser of MainActivity, with the stub servers started in the constructor
 * before the compose rule launches the activity. Each test opens the browser from the side menu,
 * submits text through its address field, and checks the web view's last loaded URL through its
 * Robolectric shadow. One test covers turning words into a search, picking that search again from
 * suggestions, and a bookmark that survives reloading UserDataStore. The other covers a shortcut
 * with its visit count, a saved password, returning from the shortcuts list, and emptying the
 * allowed list.
 */
package com.lanrelin.plus

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The in-app browser: search, history, bookmarks, shortcuts, passwords, and the "Not an ad" list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BrowserJobsTest {

    init {
        StubServers.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until the text's presence equals present, so it can also wait for text to go away.
     */
    private fun waitText(text: String, present: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun webView(): WebView {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)!!
    }

    private fun openBrowser() {
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        compose.onNodeWithText("Browser").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Browser menu").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun go(text: String) {
        // Replacing rather than typing drops earlier text, and the IME action submits it like
        // pressing go.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForIdle()
    }

    /**
     * Opens the overflow menu, then picks an item by its text.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Browser menu").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun searchFindItInHistoryAndBookmarkAPage() {
        openBrowser()
        go("lanrelin tips")
        // Input that isn't an address becomes a search, with the words joined by +.
        assertEquals("https://www.google.com/search?q=lanrelin+tips", shadowOf(webView()).lastLoadedUrl)

        compose.onNode(hasSetTextAction()).performTextReplacement("")
        // Typing part of the earlier query shows it as a suggestion, and tapping it loads the same
        // search again.
        compose.onNode(hasSetTextAction()).performTextInput("tips")
        compose.onNodeWithText("lanrelin tips").performClick()
        assertEquals("https://www.google.com/search?q=lanrelin+tips", shadowOf(webView()).lastLoadedUrl)

        go("www.files.example")
        assertEquals("https://www.files.example", shadowOf(webView()).lastLoadedUrl)
        compose.onNodeWithContentDescription("Bookmark").performClick()
        compose.onNodeWithContentDescription("Remove bookmark").assertExists()
        // After a restart (the app's lists start empty), the bookmark is read back from storage.
        compose.runOnUiThread { UserDataStore.bookmarkedWebsites.clear(); UserDataStore.init(compose.activity) }
        menu("Bookmarks")
        waitText("https://www.files.example")
        // The list shows the host, and tapping it reopens the page, which shows as bookmarked
        // again.
        compose.onNodeWithText("www.files.example").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Remove bookmark").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("https://www.files.example", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun pinAShortcutCountItsVisitsSaveAPasswordAndAllowASite() {
        openBrowser()
        go("https://www.files.example/index.html")
        menu("Add to shortcuts")
        menu("Save password")
        // The address field also takes text, so the dialog's user and password fields are reached
        // by index after it.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("amaka")
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("s3cret")
        compose.onNodeWithText("Save").performClick()
        // savedAtMs is set when the password is saved, so both sides are zeroed before comparing,
        // and the site is stored by host.
        assertEquals(UserDataStore.SavedPassword("www.files.example", "amaka", "s3cret").copy(savedAtMs = 0),
            UserDataStore.savedPasswords.first().copy(savedAtMs = 0))

        menu("Shortcuts")
        // A new shortcut starts at zero visits, and opening it from the list counts one.
        waitText("0 visits")
        compose.onNodeWithContentDescription("Pin www.files.example").performClick()
        compose.onNodeWithContentDescription("Unpin www.files.example").assertExists()
        compose.onNodeWithText("www.files.example").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Browser menu").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("https://www.files.example/index.html", shadowOf(webView()).lastLoadedUrl)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitText("1 visit")

        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Back from the shortcuts, the browser shows the page it showed before, not its start page.
        compose.waitForIdle()
        assertEquals("https://www.files.example/index.html", shadowOf(webView()).lastLoadedUrl)
        // Marking the page as not an ad puts its host on the allowed list opened next.
        menu("Not an ad")
        menu("Allowed sites")
        waitText("www.files.example")
        // Taps the first Remove until none is left, since each removal changes the list;
        // afterwards no allowed entry may name the host.
        while (compose.onAllNodesWithText("Remove").fetchSemanticsNodes().isNotEmpty()) compose.onAllNodesWithText("Remove").onFirst().performClick()
        assertTrue(UserDataStore.whitelistedAdUrls.none { it.contains("files.example") })
    }
}
