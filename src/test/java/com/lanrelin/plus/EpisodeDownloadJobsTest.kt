/*
 * Opens a show's details from the trending row and starts a download from episode 2's button. It
 * then checks the episode picker, its free limit and the sponsor page before reading the queue.
 * pick matches only episode rows inside the dialog. The final checks read
 * LanreLinDownloadManager's downloads, sorted by id.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lanrelin.plus.data.DownloadMediaType
import com.lanrelin.plus.viewmodel.Screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Downloads from a show's episode row: its episodes to download, at most FeatureGate.maxDownloads without premium, after the sponsor's page (one download test per class). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EpisodeDownloadJobsTest : DownloadsTestBase() {

    /**
     * Limited to nodes under a dialog, so the episode list behind the picker, which may show the
     * same text, is not matched.
     */
    private fun pick(episode: Int) = compose.onNode(hasText("$episode. Episode $episode") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun anEpisodeRowDownloadsThePickedEpisodesAfterTheAd() {
        compose.waitUntil(30_000) { viewModel.uiState.value.trendingTv.any { it.displayTitle == "Harbor Lights" } }
        val show = viewModel.uiState.value.trendingTv.first { it.displayTitle == "Harbor Lights" }
        compose.runOnUiThread { viewModel.navigateTo(Screen.Details(show)) }
        // Season 1 has 8 episodes. Waiting for them means episode 2's download button exists
        // before the test scrolls to it.
        compose.waitUntil(15_000) { viewModel.uiState.value.currentSeasonEpisodes.size == 8 }
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasContentDescription("Download episode 2"))
        compose.onNodeWithContentDescription("Download episode 2").performClick()

        // The tapped episode starts out selected, so the picker opens with one episode chosen.
        waitText("Download (1)")
        pick(3)
        pick(4)
        pick(5) // a fourth is past the free limit of 3
        waitText("Without premium, up to 3 episodes download at once.")
        compose.onNodeWithText("OK").performClick()
        // Episodes 2, 3 and 4 are chosen. Episode 5 was refused, so three are downloaded.
        compose.onNodeWithText("Download (3)").performClick()

        waitText("Sponsored")
        compose.onNodeWithText("Open ad").performClick()
        compose.onNodeWithText("Continue").performClick()
        waitText("Sponsored", present = false)
        val queued = manager.downloads.value.sortedBy { it.id }
        // With single-digit episodes, sorting ids as strings matches numeric order, giving
        // tv_<tmdbID>_s1_e2 through e4.
        assertEquals(listOf(2, 3, 4).map { "tv_${show.tmdbID}_s1_e$it" }, queued.map { it.id })
        assertEquals(listOf("S1 E2", "S1 E3", "S1 E4"), queued.map { it.subtitle })
        assertEquals(setOf(DownloadMediaType.TV_EPISODE), queued.map { it.mediaType }.toSet())
    }
}
