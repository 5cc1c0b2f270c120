/*
 * Turns pointer gestures on a comment card into actions. A long press opens the options, and a tap
 * is mapped from card coordinates into the comment text's layout to find the character offset
 * under it. String annotations at that offset are then checked in a fixed order: movie tag, then
 * user mention, then URL. The layout result and both coordinate states must already be set by
 * layout callbacks; while any is null, or nothing at the offset resolves, the tap goes to
 * onCommentClick.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

import com.lanrelin.plus.data.Comment

class CommentReplyTapHandler(
    private val showOptions: MutableState<Boolean>,
    private val annotatedString: AnnotatedString,
    private val onTagClick: (Long, Boolean) -> Unit,
    private val onUserClick: (Comment) -> Unit,
    private val context: Context,
    private val onCommentClick: () -> Unit,
    private val textLayoutResult: MutableState<TextLayoutResult?>,
    private val cardCoordinates: MutableState<LayoutCoordinates?>,
    private val textCoordinates: MutableState<LayoutCoordinates?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { showOptions.value = true },
            onTap = { tapOffset ->
                val layout = textLayoutResult.value
                val cardPos = cardCoordinates.value
                val textPos = textCoordinates.value

                var handled = false
                if (layout != null && cardPos != null && textPos != null) {
                    // tapOffset is relative to the card, so the text's offset inside the card is
                    // subtracted, e.g. a tap at (50, 40) with the text at (16, 24) becomes (34,
                    // 16) in the text.
                    val localPositionInText = cardPos.localPositionOf(textPos, Offset.Zero)
                    val targetInText = tapOffset - localPositionInText
                    // Only resolve annotations for taps that land inside the laid-out text
                    if (targetInText.x in 0f..layout.size.width.toFloat() && targetInText.y in 0f..layout.size.height.toFloat()) {
                        val offset = layout.getOffsetForPosition(targetInText)
                        // Both key spellings are looked up, and the lowercase one wins when both
                        // cover the offset.
                        val tagAnn = annotatedString.getStringAnnotations("movie_tag", offset, offset).firstOrNull()
                            ?: annotatedString.getStringAnnotations("MOVIE_TAG", offset, offset).firstOrNull()
                        val userAnn = annotatedString.getStringAnnotations("USER_MENTION", offset, offset).firstOrNull()
                        val urlAnn = annotatedString.getStringAnnotations("URL", offset, offset).firstOrNull()

                        if (tagAnn != null) {
                            // The payload is "id|isTv", e.g. "603|1" gives mid 603 and isTv true.
                            // A non-numeric id leaves handled false, so the tap falls through to
                            // onCommentClick.
                            val payload = tagAnn.item.split("|")
                            val mid = payload.getOrNull(0)?.toLongOrNull()
                            val isTv = payload.getOrNull(1) == "true" || payload.getOrNull(1) == "1"
                            if (mid != null) { onTagClick(mid, isTv); handled = true }
                        } else if (userAnn != null) {
                            val username = userAnn.item.removePrefix("@")
                            // Builds a placeholder Comment with zero ids that carries only the
                            // mention's username, placed in two fields.
                            onUserClick(Comment(0, 0, "", "", username, username, null, replies = emptyList()))
                            handled = true
                        } else if (urlAnn != null) {
                            val rawUrl = urlAnn.item
                            try {
                                CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(if (rawUrl.startsWith("http")) rawUrl else "https://$rawUrl"))
                                handled = true
                            } catch (_: Exception) {}
                        }
                    }
                }

                if (!handled) onCommentClick()
            }
        )
    }
}
