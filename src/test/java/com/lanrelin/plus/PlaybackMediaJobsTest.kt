/*
 * Exercises local-file playback, subtitle import with an offset, and anime playback through
 * MainActivity under Robolectric. Media is written into the app's cache directory as WAV bytes
 * under a video file name, and subtitles as SRT text. Tests drive the view model or the Compose
 * UI, then inspect the MediaItem that the view model's ExoPlayer holds and read the subtitle file
 * it points at. The anime tests find the player WebView in the view tree and report progress
 * through its lanrelinPlayback bridge. They then read the saved progress back from the repository.
 */
package com.lanrelin.plus

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.media3.common.MediaItem
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.repository.convertSrtToVtt
import com.lanrelin.plus.repository.shiftVttTimestamps
import com.lanrelin.plus.ui.screens.WebViewPlaybackBridge
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.openAnimeDetails
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Playback of local video, subtitles and anime through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlaybackMediaJobsTest : DemoSessionTestBase() {

    /**
     * Fetched again from Robolectric's RuntimeEnvironment on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Overwrites any earlier file of that name and returns the File.
     */
    private fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }

    // A file the player can open: one second of silence as 8 kHz 16-bit mono PCM in a WAV container.
    private fun video(name: String): Uri {
        // Payload size in bytes: 8 000 samples per second × 2 bytes × 1 channel × 1 second = 16
        // 000.
        val data = 16_000
        // The RIFF size 36 + data is the file length minus the 8 bytes taken by RIFF and its own
        // size field. The fmt chunk is 16 bytes long, and the byte rate 16 000 and block align 2
        // follow from the format. WAV stores these fields little-endian.
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        // The header is followed by 16 000 zero bytes. The .mp4 name is only what the UI shows and
        // the test checks; the content stays WAV.
        return Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(header.array() + ByteArray(data)) })
    }

    /**
     * Matches text as a substring, so a label can be checked by part of it alone, as with "(offset
     * 2000 ms)" below.
     */
    private fun shown(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Null when no ExoPlayer is active or it holds no item.
     */
    private fun playing(): MediaItem? = compose.runOnIdle { viewModel.activeExoPlayer?.currentMediaItem }

    /**
     * Reads the first subtitle configuration's file from disk, so its uri must have a file path.
     */
    private fun subtitleText(): String? =
        playing()?.localConfiguration?.subtitleConfigurations?.firstOrNull()?.let { File(it.uri.path!!).readText() }

    @Test
    fun aVideoOpenedFromAnotherAppPlaysInTheLocalPlayer() {
        // Delivers a VIEW intent to onNewIntent, which is protected on Activity, by reflection. It
        // then expects Screen.LocalPlayer with that Uri and the player loaded with it.
        val video = video("holiday.mp4")
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4")
        compose.runOnUiThread {
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(compose.activity, intent)
        }

        shown("holiday.mp4")
        assertEquals(Screen.LocalPlayer(video), viewModel.uiState.value.currentScreen)
        assertEquals(video, playing()?.localConfiguration?.uri)
    }

    @Test
    fun anImportedSrtIsConvertedShiftedByTheOffsetAndLoadedAgainNextTime() {
        // Saves a 1 500 ms offset before the player opens, so the first import is shifted by it:
        // the SRT cue 1,000–4,000 becomes 00:00:02.500 --> 00:00:05.500.
        onMain { AppDataStore.saveSubtitleOffsetMs(app, 1_500L) }
        val video = video("trip.mp4")
        // CRLF line endings and a comma before the milliseconds, as SRT writes them; the VTT
        // checked below uses a dot.
        val srt = file("trip.srt", "1\r\n00:00:01,000 --> 00:00:04,000\r\nHello there\r\n")
        compose.runOnUiThread { viewModel.openLocalPlayer(video) }
        shown("trip.mp4")

        compose.onNodeWithText("Import subtitle").performClick()
        compose.runOnIdle {
            // The Import subtitle click must start ACTION_OPEN_DOCUMENT for a result. The test
            // answers it with RESULT_OK and the SRT's file Uri, as if the user picked that file.
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(srt)))
        }
        shown("Subtitle: trip.srt (offset 1500 ms)")
        val vtt = subtitleText()!!
        assertTrue(vtt, vtt.startsWith("WEBVTT"))
        assertTrue(vtt, vtt.contains("00:00:02.500 --> 00:00:05.500"))

        // Another half second later.
        compose.onNodeWithText("+0.5s").performClick()
        // The +0.5s button brings the offset to 2 000 ms, so the cue becomes 1 000 + 2 000 = 3 000
        // ms to 4 000 + 2 000 = 6 000 ms.
        shown("(offset 2000 ms)")
        assertTrue(subtitleText()!!.contains("00:00:03.000 --> 00:00:06.000"))

        // Leaving and coming back: the subtitle is loaded by itself with the saved offset.
        compose.runOnUiThread { viewModel.goBack() }
        // Waits for the player to be released before reopening, so the check below reads a fresh
        // MediaItem.
        compose.waitUntil(10_000) { viewModel.activeExoPlayer == null }
        compose.runOnUiThread { viewModel.openLocalPlayer(video) }
        // Opening the same video Uri again brings back both the subtitle file and the saved 2 000
        // ms offset.
        shown("Subtitle: trip.srt (offset 2000 ms)")
        assertTrue(subtitleText()!!.contains("00:00:03.000 --> 00:00:06.000"))
    }

    @Test
    fun aNegativeOffsetNeverMovesACueBeforeTheStart() {
        // Conversion adds the WEBVTT header and a blank line and changes the comma to a dot.
        val vtt = convertSrtToVtt("1\n00:00:01,000 --> 00:00:04,000\nHi\n")
        // Shifting by -1 500 ms would put the start at -0.5 s, so it is held at 00:00:00.000; the
        // end moves from 4 s to 2.5 s.
        assertEquals("WEBVTT\n\n1\n00:00:00.000 --> 00:00:02.500\nHi\n", shiftVttTimestamps(vtt, -1_500L))
    }

    /**
     * Returns the first WebView in child order, found depth-first, or null.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun anAnimeFromTheHomeRowOpensItsDetailsPlaysAnEpisodeAndRemembersIt() {
        // Trending anime come from Jikan (the airing ones).
        compose.waitUntil(30_000) { viewModel.uiState.value.trendingAnime.any { it.title == "Lantern Harbor" } }
        assertTrue(viewModel.uiState.value.trendingAnime.none { it.title == "Spirited Away" })
        // Scrolls the first scrollable container until the row's heading is composed, so its
        // posters can be clicked.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Trending Anime"))
        compose.onAllNodesWithText("Lantern Harbor")[0].performClick()
        // The details page counts as open once its episode count shows.
        shown("12 episodes")

        compose.onNodeWithText("Episode 3").performClick()
        // Clicking Episode 3 must open Screen.AnimePlayer for episode 3.
        compose.waitUntil(10_000) { (viewModel.uiState.value.currentScreen as? Screen.AnimePlayer)?.episode == 3 }
        compose.waitUntil(10_000) {
            // The loaded URL must contain 58567, the same number used in the progress key
            // anime_58567 below.
            compose.runOnIdle { findWebView(compose.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl } }.orEmpty().contains("58567")
        }

        // What the page reports while the episode plays; back on the details the episode can be continued.
        val bridge = compose.runOnIdle {
            shadowOf(findWebView(compose.activity.window.decorView)!!).getJavascriptInterface("lanrelinPlayback")
        } as WebViewPlaybackBridge
        // 95.0 s from the page is stored as 95_000 ms.
        bridge.onTimeUpdate(95.0)
        compose.runOnUiThread { viewModel.goBack() }
        // Going back returns to the details page, whose button now offers episode 3.
        shown("Continue episode 3")
        // Anime progress is stored under anime_ followed by that number, not under a bare id.
        val saved = runBlocking { viewModel.repository.watchProgressFlow("anime_58567").first() }
        assertEquals(95_000L, saved.first)
    }

    // The details' My List button saves the anime (as a notification's action does), and My List then lists it.
    @Test
    fun anAnimeIsAddedToMyListFromItsDetails() {
        compose.waitUntil(30_000) { viewModel.uiState.value.trendingAnime.any { it.title == "Lantern Harbor" } }
        // Opens the details through the view model instead of scrolling the home row.
        compose.runOnUiThread { viewModel.openAnimeDetails(viewModel.uiState.value.trendingAnime.first { it.title == "Lantern Harbor" }) }
        waitForText("12 episodes", substring = true)
        compose.onNode(hasText("My List") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick() // not the drawer's tab
        // The button's label changing shows that the save took effect on the details page.
        waitForText("In My List")

        compose.runOnUiThread { viewModel.navigateTo(Screen.Library) }
        // Waits up to 20 s for savedAnime to hold the title, then for the title on screen.
        compose.waitUntil(20_000) { viewModel.uiState.value.savedAnime.any { it.title == "Lantern Harbor" } }
        waitForText("Lantern Harbor")
        // The app is still on the Library screen after the list has loaded.
        assertEquals(Screen.Library, viewModel.uiState.value.currentScreen)
    }
}
