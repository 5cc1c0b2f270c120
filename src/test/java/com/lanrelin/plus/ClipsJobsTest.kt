/*
 * Runs the clips feed of MainActivity in the logged-in session and checks it against the
 * ClipsViewModel state and the stub backend. openClips opens the Clips tab, waits for a Success
 * state and the first clip's title, and returns the feed the tests compare against. The tests
 * swipe to the next clip, filter by a genre and add the clip on show to the watchlist, sort the
 * feed, and clear a genre filter. After each test the download manager and its cache are released.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.LanreLinDownloadManager
import com.lanrelin.plus.domain.model.Clip
import com.lanrelin.plus.ui.clips.ClipsUiState
import com.lanrelin.plus.ui.clips.ClipsViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The clips feed, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ClipsJobsTest : DemoSessionTestBase() {

    /**
     * A getter, not a stored value, so each read uses the application of the test that is running.
     */
    private val downloads get() = LanreLinDownloadManager.get(RuntimeEnvironment.getApplication())

    // Each test runs in a new application: the downloads cache folder is let go for the next one to open.
    @After
    fun releaseDownloads() = compose.runOnUiThread {
        downloads.media3DownloadManager.release()
        downloads.cache.release()
    }

    private val clipsViewModel get() = ViewModelProvider(compose.activity)[ClipsViewModel::class.java]
    /**
     * Empty unless the state is Success, so polling for a non-empty feed also waits out loading.
     */
    private fun feed(): List<Clip> = (clipsViewModel.uiState.value as? ClipsUiState.Success)?.clips.orEmpty()

    private fun openClips(): List<Clip> {
        waitForText("Clips")
        compose.onAllNodesWithText("Clips").onFirst().performClick()
        compose.waitUntil(20_000) { feed().isNotEmpty() }
        val clips = feed()
        waitForText(clips[0].title)
        return clips
    }

    /**
     * Read past the cache from watchlist.php; a null reply counts as an empty list.
     */
    private fun watchlist(): JSONArray = JSONArray(runBlocking { ApiClient.request("watchlist.php", bypassCache = true) } ?: "[]")

    @Test
    fun scrollClipsFilterByGenreAndAddToWatchlist() {
        val clips = openClips()
        assertEquals(5, clips.size)
        // A swipe up on the pager moves on to the second clip.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
        waitForText(clips[1].title)

        val genre = clips[1].genres.first()
        compose.onNodeWithText(genre).performClick()
        waitForText("$genre · All genres")
        val filtered = feed()
        // The filtered feed must hold exactly the clips of that genre, counted from the unfiltered
        // feed.
        assertEquals(clips.count { genre in it.genres }, filtered.size)
        assertTrue(filtered.all { genre in it.genres })

        // The pager may stay on the clip it showed (it is of that genre) or start the filtered feed over.
        fun onScreen(clip: Clip) = compose.onAllNodesWithText(clip.title).fetchSemanticsNodes().isNotEmpty()
        compose.waitUntil(20_000) { filtered.any { onScreen(it) } }
        val shown = filtered.first { onScreen(it) }
        // The add button acts on the clip on show; the poll then finds its media_id in the
        // watchlist, and the icon becomes a check.
        compose.onNodeWithContentDescription("Filled.Add").performClick()
        compose.waitUntil(10_000) {
            val list = watchlist()
            (0 until list.length()).any { list.getJSONObject(it).getString("media_id") == shown.mediaId }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Filled.Check").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun sortMenuOrdersTheFeed() {
        val clips = openClips()
        // The order picked moves the clip on show away from the top, so the pager must leave it.
        val oldestShown = clips[0].id == clips.minOf { it.id }
        compose.onNodeWithText("Sort: Random").performClick()
        compose.onNodeWithText(if (oldestShown) "Latest" else "Oldest").performClick()
        waitForText(if (oldestShown) "Sort: Latest" else "Sort: Oldest")
        // Example: ids 3, 1, 2 are expected as 1, 2, 3 for Oldest, or 3, 2, 1 for Latest.
        assertEquals(clips.map { it.id }.sorted().let { if (oldestShown) it.reversed() else it }, feed().map { it.id })
        waitForText(feed().first().title)
    }

    @Test
    fun allGenresBringsBackTheWholeFeed() {
        val clips = openClips()
        val genre = clips[0].genres.first()
        compose.onNodeWithText(genre).performClick()
        waitForText("$genre · All genres")
        compose.onNodeWithText("$genre · All genres").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("$genre · All genres").fetchSemanticsNodes().isEmpty() }
        // Compared as sets, since the order after clearing the filter may differ from the first
        // feed's random order.
        assertEquals(clips.map { it.id }.toSet(), feed().map { it.id }.toSet())
    }
}
