/*
 * Checks the path from the in-app browser's download listener to a saved file and an opened
 * intent, using the manager DownloadsTestBase provides. The test loads a page so the web view
 * exists, then calls its DownloadListener by hand with two links typed only as
 * application/octet-stream. The manager must follow the redirect, take each name and type from the
 * response, finish both downloads, and store them as files outside the media cache. Last, tapping
 * the PDF on the Downloads screen must start a VIEW intent carrying its type.
 */
package com.lanrelin.plus

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.lanrelin.plus.data.DownloadStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A file the browser hands over is probed, named from its headers, downloaded to a file and opened with its type. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BrowserDownloadJobsTest : DownloadsTestBase() {

    private fun webView(): WebView {
        // Depth-first search for the first WebView in the view tree; the forced unwrap fails the
        // test if the browser has none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)!!
    }

    @Test
    fun filesAreNamedFromTheirHeadersAfterARedirectAndDownloaded() {
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        compose.onNodeWithText("Browser").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Browser menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement("https://www.files.example/index.html")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForIdle()

        val listener = shadowOf(webView()).downloadListener
        compose.runOnUiThread {
            // Called on the UI thread, as the web view would call it, with a generic type and
            // length 0, so the real type must come from the server.
            listener.onDownloadStart("https://www.files.example/go/report.pdf", "Mozilla/5.0", null, "application/octet-stream", 0)
            listener.onDownloadStart("https://www.files.example/download?id=7", "Mozilla/5.0", null, "application/octet-stream", 0)
        }
        waitFor { manager.downloads.value.size == 2 }
        // Titles come from the responses, since the second link's URL holds no file name yet ends
        // as season-7.zip.
        val pdf = manager.downloads.value.first { it.title == "report.pdf" }
        // resolvedUrl is the address after the redirect, not the one handed over.
        assertEquals("https://www.files.example/get/report.pdf", pdf.resolvedUrl)
        assertEquals("application/pdf", pdf.mimeType)
        assertEquals("application/zip", manager.downloads.value.first { it.title == "season-7.zip" }.mimeType)
        waitFor(30_000) { manager.downloads.value.all { it.status == DownloadStatus.COMPLETED } }
        // Neither is media: each ends as a file under its name, out of the media cache.
        waitFor(30_000) { manager.downloads.value.all { it.isSavedToDevice } && manager.cache.keys.isEmpty() }
        // The PDF must start with its signature and the zip must be exactly 4096 bytes, so the
        // content was really written.
        assertTrue(manager.savedFile("report.pdf").readText().startsWith("%PDF"))
        assertEquals(4096L, manager.savedFile("season-7.zip").length())

        // Back leaves the browser so the side menu can be reached.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        compose.onNodeWithText("Downloads").performClick()
        waitText("season-7.zip")
        waitText("report.pdf")
        compose.onNodeWithText("report.pdf").performClick()
        // The intent the tap started must name the saved file in its data's last path segment.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        assertEquals("report.pdf", opened.data!!.lastPathSegment)
    }
}
