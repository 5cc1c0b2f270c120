/*
 * Walks one movie download through MainActivity's Downloads screen. It is queued while the network
 * is unvalidated, paused, then resumed once media3's requirements are met, and finally played
 * offline and deleted. Status is read from LanreLinDownloadManager's downloads flow, and network
 * requirements from media3's own manager. Both are awaited through the base class's waitFor, which
 * idles the main looper on each check.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanrelin.plus.data.DownloadMediaType
import com.lanrelin.plus.data.DownloadStatus
import com.lanrelin.plus.viewmodel.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A download is paused and resumed on the Downloads screen, runs to the end, plays offline and is deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DownloadsJobsTest : DownloadsTestBase() {

    /**
     * Returns null when no download has this id, so waiting for null waits for removal.
     */
    private fun status(id: String) = manager.downloads.value.firstOrNull { it.id == id }?.status

    private fun waitStatus(id: String, want: DownloadStatus?) = try {
        waitFor(60_000) { status(id) == want }
    } catch (e: Throwable) {
        // On timeout, rethrows with media3's state: whether it is initialized, its pause flag, its
        // unmet requirements and each current download's id, state and stop reason.
        val m = manager.media3DownloadManager
        throw AssertionError("want $want got ${status(id)} init=${m.isInitialized} paused=${m.downloadsPaused} " +
            "notMet=${m.notMetRequirements} current=${m.currentDownloads.map { it.request.id + ":" + it.state + ":" + it.stopReason }}", e)
    }

    @Test
    fun downloadFinishesPlaysOfflineAndIsDeleted() {
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        compose.onNodeWithText("Downloads").performClick()
        waitText("No downloads yet.")

        // Offline, media3 holds the download queued: it is paused there, and resumed once the network is back.
        network(validated = false)
        // Waits until media3 has seen the lost validation before queuing, so the download starts
        // out held back.
        waitFor { manager.media3DownloadManager.notMetRequirements != 0 }
        // What a title's download button does once its stream is known (as ClipsViewModel.downloadClip).
        compose.runOnUiThread {
            manager.queue("movie_901", "Iron Tide", "Movie", null, DownloadMediaType.MOVIE, "https://www.main-site.example/movie/901")
            manager.markResolved("movie_901", "https://api.media-portal.example/s/media/sample.mp4?name=iron", null, emptyMap())
        }
        waitText("Iron Tide")
        compose.onNodeWithText("Pause").performClick()
        waitStatus("movie_901", DownloadStatus.PAUSED)
        network(validated = true)
        waitFor { manager.media3DownloadManager.notMetRequirements == 0 }
        // Getting the network back does not resume a download the user paused; only Resume does.
        assertEquals(DownloadStatus.PAUSED, status("movie_901"))
        compose.onNodeWithText("Resume").performClick()
        waitStatus("movie_901", DownloadStatus.COMPLETED)
        waitText("Movie · Downloaded")
        // 8 × 1024 = 8,192 bytes is the size the finished download must report.
        assertEquals(8 * 1024L, manager.downloads.value.first { it.id == "movie_901" }.downloadedBytes)

        compose.onNodeWithText("Play").performClick()
        // Play opens the offline player for this download's id.
        waitFor(10_000) { viewModel.uiState.value.currentScreen == Screen.OfflinePlayer("movie_901") }
        waitText("Iron Tide")
        compose.runOnUiThread { viewModel.goBack() }
        waitText("Delete")
        compose.onNodeWithText("Delete").performClick()
        waitText("No downloads yet.")
        assertFalse(manager.downloads.value.any { it.id == "movie_901" })
        // Deleting also drops the catalog entry, so no title is left for the id.
        assertTrue(manager.getCatalogItemTitle("movie_901") == null)
    }
}
