package com.lanrelin.plus

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import com.lanrelin.plus.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** A download from a poster: a long press opens the download modal, which finds a source and queues it (one download test per class: one cache per JVM). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PosterDownloadJobsTest : DownloadsTestBase() {

    // The modal's progress bar keeps animating, so Compose never idles: the test moves the clock itself.
    private fun has(text: String): Boolean {
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(50)
        return compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun longPressAPosterFindsASourceAndQueuesTheDownload() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true) // as a device in a user's hand
        compose.waitUntil(30_000) { has("Iron Tide") }
        compose.onAllNodes(hasText("Iron Tide") and hasClickAction())[0].performTouchInput { longClick() }
        compose.waitUntil(10_000) { has("Download Iron Tide") }
        assertTrue(has("Finding download sources…"))

        // No page here plays in a browser, so the sniffing gives up after its 12 s (on the main looper's clock) and the
        // resolver falls back to the first servers' pages, probing each one's size.
        compose.waitUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            has("Download Full HD · Direct Stream")
        }
        assertTrue(StubServers.playback.received.any { it.startsWith("stream-site.example/movie/900002") })
        // Sources found, nothing animates any more: Compose settles before the click.
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        compose.onNodeWithText("Download Full HD · Direct Stream").performClick()
        waitText("Download Iron Tide", present = false)

        val item = manager.downloads.value.single()
        assertEquals("movie_900002", item.id)
        assertEquals("https://stream-site.example/movie/900002", item.resolvedUrl)
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        compose.onNodeWithText("Downloads").performClick()
        waitText("Iron Tide")
    }
}
