package com.lanrelin.plus

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanrelin.plus.data.LanreLinDownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Batch download of short-drama episodes (a class of its own: one download cache per JVM). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShortDramaDownloadJobsTest : DemoSessionTestBase() {

    // Episodes 1-3 need no ad and go straight to the downloads.
    @Test
    fun queueEpisodesOneToThreeForDownload() {
        openDrama("Love After the Storm", 5)
        compose.onNodeWithText("Bulk Download").performClick()
        waitForText("Download Love After the Storm")
        for (ep in 1..3) compose.onAllNodes(hasText("$ep") and hasAnyAncestor(isDialog())).onFirst().performClick()
        compose.onNodeWithText("Download (3)").performClick()

        // The episodes' videos are fetched off the main thread and queued back on it: the wait idles its looper.
        val manager = LanreLinDownloadManager.get(RuntimeEnvironment.getApplication())
        waitForState { manager.downloads.value.size == 3 }
        assertEquals(listOf("Episode 1", "Episode 2", "Episode 3"), manager.downloads.value.map { it.subtitle })
        assertTrue(manager.downloads.value.all { it.title == "Love After the Storm" && it.resolvedUrl != null })
    }
}
