/*
 * Checks that comment attachments travel from a title's comment box through upload to the stored
 * comment and back into the UI: a photo returned to a simulated picker, and a voice note made
 * through the recorder dialog. Both tests open the same title by deep link and scroll to its
 * comments. They then poll the backend's stored comments through ApiClient, with the cache
 * bypassed, for the one whose attachment_type matches. Uploaded bytes are compared with the
 * originals by fetching the stored URL back through stubUrl.
 */
package com.lanrelin.plus

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.stubs.CommentMediaStub
import com.lanrelin.plus.viewmodel.Screen
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A photo picked with a comment and a recorded voice comment are uploaded, sent with it and shown / played. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CommentMediaJobsTest : DemoSessionTestBase() {

    /**
     * Deep-links on the UI thread, waits with the main looper idled for Details of that id, then
     * scrolls the first scrollable container until a "Comments (" header, whatever its count, is
     * composed.
     */
    private fun openComments() {
        waitForText("Trending Movies")
        compose.runOnUiThread { viewModel.handleDeepLink("900002", "movie", false, null) }
        waitForState { (viewModel.uiState.value.currentScreen as? Screen.Details)?.movie?.tmdbID == 900002L }
        waitForText("Iron Tide")
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Comments (", substring = true))
    }

    /** The title's stored comment with an attachment of [type]. */
    private fun stored(type: String) = JSONObject(runBlocking {
        // bypassCache makes every poll reach the server, so a comment posted a moment ago is seen;
        // the result is the first top-level comment with a matching attachment_type, or null while
        // none exists, and the !! throws if the request yields null.
        ApiClient.request("comments.php", "GET", mapOf("media_id" to "900002", "media_type" to "movie"), bypassCache = true)
    }!!).getJSONArray("comments").let { all -> (0 until all.length()).map(all::getJSONObject).firstOrNull { it.optString("attachment_type") == type } }

    /**
     * Waits for the node, scrolls it into view, then fires its OnClick semantics action;
     * onNodeWithContentDescription fails if the description matches more than one node.
     */
    private fun tapDescribed(description: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription(description))
        compose.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aPhotoPickedAfterTypingPlusIsUploadedAndShownWithTheComment() {
        openComments()
        // The file is filled with bytes fetched from the stub image URL, and those same bytes are
        // compared with the upload at the end.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
            .apply { writeBytes(URL(stubUrl("https://image.tmdb.org/t/p/w500/photo.png")).readBytes()) }
        // The trailing "+" is kept as part of the comment text, as the assert on comment_text
        // checks.
        compose.onNode(hasSetTextAction()).performTextInput("Look at this +")
        tapDescribed("Add photo or video")
        // Robolectric records the picker launch instead of showing it; the test answers that
        // recorded intent with RESULT_OK and the file's URI, as if the photo had been chosen.
        compose.runOnIdle {
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Selected media")).fetchSemanticsNodes().isNotEmpty() }
        tapDescribed("Send")
        // Sending uploads the media before the comment is posted, so an image comment on the
        // server shows both steps completed.
        waitForState { stored("image") != null }
        val comment = stored("image")!!
        assertEquals("Look at this +", comment.getString("comment_text"))
        // The stored image_url must serve back exactly the picked file's bytes.
        assertArrayEquals(photo.readBytes(), URL(stubUrl(comment.getString("image_url"))).readBytes())
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Attachment")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aRecordedVoiceCommentIsUploadedSentAndPlaysFromTheComment() {
        // Granted before the dialog opens so tapping Record can start recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openComments()
        tapDescribed("Voice comment")
        waitForText("Voice Comment 🎙️")
        compose.onNodeWithContentDescription("Record").performClick()
        waitForText("Recording… tap to stop")
        // The microphone is the host's: what it would have written while recording is handed to the recorder's file
        // (six seconds of silent AAC frames).
        val frame = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x40, 0x01, 0x7F, 0xFC.toByte(), 0x01, 0x40, 0x20, 0x07)
        // 11 bytes × 258 = 2,838 bytes, the frame repeated in order, picked by index modulo the
        // frame size.
        val recording = ByteArray(frame.size * 258) { frame[it % frame.size] }
        File(RuntimeEnvironment.getApplication().cacheDir, "voice_comment.m4a").writeBytes(recording)
        // The second Record tap stops recording; the file written just before must be what gets
        // attached, as the last assert checks byte for byte.
        compose.onNodeWithContentDescription("Record").performClick()
        waitForText("Recorded")
        compose.onNodeWithText("Attach Voice").performClick()
        waitForState { stored("audio") != null }
        val comment = stored("audio")!!
        // A voice note's URL is read from the same image_url field that photos use.
        val url = comment.getString("image_url")
        tapDescribed("Play voice comment")
        // Playback is confirmed on the server side: the stub notes each file name it serves, and
        // the URL's last path segment must be among them.
        waitForState { url.substringAfterLast('/') in CommentMediaStub.served }
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Pause voice comment")).fetchSemanticsNodes().isNotEmpty() }
        assertArrayEquals(recording, URL(stubUrl(url)).readBytes())
    }
}
