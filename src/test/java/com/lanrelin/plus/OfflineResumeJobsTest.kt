/*
 * Checks that an offline download resumes where it was left. A download is queued and resolved to
 * a file, played once, moved to 42 s and left, then played again. DownloadsTestBase supplies the
 * download manager, the view model and the wait helpers. The saved position is read from
 * AppDataStore through a StateFlow, and the replay must use a new player starting at or past 42 s.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.data.DownloadMediaType
import com.lanrelin.plus.data.DownloadStatus
import com.lanrelin.plus.data.getWatchProgress
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A download left part-way in the offline player resumes there when it is played again (one download test per class: one cache per JVM). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OfflineResumeJobsTest : DownloadsTestBase() {

    /**
     * Returns -1 when no player is active, so a wait for 0 cannot pass before playback opens.
     */
    private fun position() = viewModel.activeExoPlayer?.currentPosition ?: -1L

    @Test
    fun leavingTheOfflinePlayerSavesThePositionAndPlayingAgainResumesThere() {
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        compose.onNodeWithText("Downloads").performClick()
        waitText("No downloads yet.")
        compose.runOnUiThread {
            // Queued and then given a resolved file URL on the UI thread; after that the manager
            // downloads it until its status is COMPLETED.
            manager.queue("movie_903", "Lagos After Dark", "Movie", null, DownloadMediaType.MOVIE, "https://www.main-site.example/movie/903")
            manager.markResolved("movie_903", "https://api.media-portal.example/s/media/sample.mp4?name=lagos", null, emptyMap())
        }
        waitFor(60_000) { manager.downloads.value.firstOrNull { it.id == "movie_903" }?.status == DownloadStatus.COMPLETED }
        waitText("Movie · Downloaded")

        compose.onNodeWithText("Play").performClick()
        // A position of 0 marks a fresh start on the first play.
        waitFor { position() == 0L }
        val first = viewModel.activeExoPlayer!!
        compose.runOnUiThread { first.seekTo(42_000) }
        compose.runOnUiThread { viewModel.goBack() }
        // With Eagerly, stateIn collects at once and keeps the latest value, starting from 0, so
        // the wait sees 42 000 as soon as it is written.
        val saved = AppDataStore.getWatchProgress("movie_903").stateIn(viewModel.viewModelScope, SharingStarted.Eagerly, 0L)
        waitFor { saved.value == 42_000L }
        waitText("Play")
        compose.onNodeWithText("Play").performClick()
        // !== compares identity: the replay must use a new player, already at 42 000 ms or later.
        waitFor { viewModel.activeExoPlayer !== first && position() >= 42_000 }
    }
}
