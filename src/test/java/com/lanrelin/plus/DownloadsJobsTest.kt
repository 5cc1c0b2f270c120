package com.lanrelin.plus

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.DownloadMediaType
import com.lanrelin.plus.data.DownloadReceiver
import com.lanrelin.plus.data.DownloadStatus
import com.lanrelin.plus.data.LanreLinDownloadManager
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 29: a download runs to the end on the Downloads screen and plays offline. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DownloadsJobsTest {

    init {
        StubServers.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val manager get() = LanreLinDownloadManager.get(RuntimeEnvironment.getApplication())

    private fun waitText(text: String, present: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun status(id: String) = manager.downloads.value.firstOrNull { it.id == id }?.status

    @Test
    fun downloadFinishesPlaysOfflineAndIsDeleted() {
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        compose.onNodeWithText("Downloads").performClick()
        waitText("No downloads yet.")

        // What a title's download button does once its stream is known (as ClipsViewModel.downloadClip).
        compose.runOnUiThread {
            manager.queue("movie_901", "Iron Tide", "Movie", null, DownloadMediaType.MOVIE, "https://www.main-site.example/movie/901")
            manager.markResolved("movie_901", "https://api.media-portal.example/s/media/sample.mp4?name=iron", null, emptyMap())
        }
        waitText("Iron Tide")
        compose.waitUntil(20_000) { status("movie_901") == DownloadStatus.COMPLETED }
        waitText("Movie · Downloaded")
        assertEquals(8 * 1024L, manager.downloads.value.first { it.id == "movie_901" }.downloadedBytes)

        compose.onNodeWithText("Play").performClick()
        compose.waitUntil(10_000) { viewModel.uiState.value.currentScreen == Screen.OfflinePlayer("movie_901") }
        waitText("Iron Tide")
        compose.runOnUiThread { viewModel.goBack() }
        waitText("Delete")
        compose.onNodeWithText("Delete").performClick()
        waitText("No downloads yet.")
        assertFalse(manager.downloads.value.any { it.id == "movie_901" })
    }

    @Test
    fun notificationPauseAndResumeReachTheDownload() {
        val app = RuntimeEnvironment.getApplication()
        fun action(name: String) = DownloadReceiver().onReceive(app, Intent("com.lanrelin.plus.ACTION_$name").putExtra("id", "tv_77_s1e1"))
        compose.runOnUiThread {
            manager.queue("tv_77_s1e1", "Harbor Lights", "S1 E1", null, DownloadMediaType.TV_EPISODE, "https://www.main-site.example/tv/77")
            manager.markResolved("tv_77_s1e1", "https://api.media-portal.example/s/media/sample.mp4?name=harbor", null, emptyMap())
            action("PAUSE")
        }
        compose.waitUntil(20_000) { status("tv_77_s1e1") == DownloadStatus.PAUSED }
        compose.runOnUiThread { action("RESUME") }
        compose.waitUntil(20_000) { status("tv_77_s1e1") == DownloadStatus.COMPLETED }
        compose.runOnUiThread { action("CANCEL") }
        compose.waitUntil(20_000) { status("tv_77_s1e1") == null }
        assertTrue(manager.getCatalogItemTitle("tv_77_s1e1") == null)
    }
}
