/*
 * Turns taps and long presses on a comment card into actions. A long press sets the options flag.
 * A tap is moved from card coordinates into the comment text's layout, and the character under it
 * is checked for a tag, then a mention, then a URL annotation. A tag opens the tagged title, a
 * mention opens a user and a URL opens in a Custom Tab. A tap elsewhere, or on an annotation that
 * can't be acted on, goes to onCommentClick. Until all three layout states are filled, every tap
 * counts as a plain comment tap.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import com.lanrelin.plus.data.Comment

internal class CommentItemTapHandler(
    private val showOptions: MutableState<Boolean>,
    private val annotatedString: AnnotatedString,
    private val onTagClick: (Long, Boolean) -> Unit,
    private val onUserClick: (Comment) -> Unit,
    private val context: android.content.Context,
    private val onCommentClick: () -> Unit,
    private val textLayoutResult: MutableState<TextLayoutResult?>,
    private val cardCoordinates: MutableState<LayoutCoordinates?>,
    private val textCoordinates: MutableState<LayoutCoordinates?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                showOptions.commentItemHandleLongPressOrMenuAction()
            },
            onTap = { pos ->
                var handled = false
                val layout = textLayoutResult.value
                val cardCoord = cardCoordinates.value
                val textCoord = textCoordinates.value
                
                if (layout != null && cardCoord != null && textCoord != null) {
                    // This is the text's top-left corner in the card's coordinates. Subtracting it
                    // from the tap gives the point relative to the text: a tap at (40, 90) with
                    // the text at (16, 60) becomes (24, 30).
                    val offsetRelativeToCard = cardCoord.localPositionOf(textCoord, Offset.Zero)
                    val relativeOffset = pos - offsetRelativeToCard
                    
                    // Taps outside the text bounds skip the annotation lookup, because
                    // getOffsetForPosition clamps to the nearest character and could match a link
                    // beside the tap.
                    if (relativeOffset.x >= 0 && relativeOffset.y >= 0 && relativeOffset.x <= layout.size.width && relativeOffset.y <= layout.size.height) {
                        val textOffsetPos = layout.getOffsetForPosition(relativeOffset)
                        val tagAnnotation = annotatedString.getStringAnnotations("movie_tag", textOffsetPos, textOffsetPos).firstOrNull()
                        val movieAnnotation = annotatedString.getStringAnnotations("MOVIE_TAG", textOffsetPos, textOffsetPos).firstOrNull()
                        val userAnnotation = annotatedString.getStringAnnotations("USER_MENTION", textOffsetPos, textOffsetPos).firstOrNull()
                        val urlAnnotation = annotatedString.getStringAnnotations("URL", textOffsetPos, textOffsetPos).firstOrNull()
                        
                        // If both tag keys are present, "movie_tag" wins over "MOVIE_TAG", and any
                        // tag wins over a mention or a URL at the same character.
                        val targetTag = tagAnnotation ?: movieAnnotation
                        
                        if (targetTag != null) {
                            // The payload is "id|flag". "550|true" or "550|1" gives id 550 with
                            // isTv true, and "550" alone gives isTv false. A non-numeric id leaves
                            // the tap unhandled, so it falls through to onCommentClick.
                            val payloadParts = targetTag.item.split("|")
                            val mId = payloadParts.getOrNull(0)?.toLongOrNull()
                            val isTv = payloadParts.getOrNull(1) == "true" || payloadParts.getOrNull(1) == "1"
                            if (mId != null) {
                                onTagClick(mId, isTv)
                                handled = true
                            }
                        } else if (userAnnotation != null) {
                            // A leading "@" is dropped. The Comment passed on carries only this
                            // name in its two name fields, with zeros, empty strings and null
                            // elsewhere.
                            val username = userAnnotation.item.removePrefix("@")
                            onUserClick(Comment(
                                0,
                                0,
                                "",
                                "",
                                username,
                                username,
                                null,
                                replies = emptyList()
                            ))
                            handled = true
                        } else if (urlAnnotation != null) {
                            val url = urlAnnotation.item
                            try {
                                val customTabsIntent = androidx.browser.customtabs.CustomTabsIntent.Builder().build()
                                customTabsIntent.launchUrl(
                                    context, 
                                    android.net.Uri.parse(if (url.startsWith("http")) url else "https://$url")
                                )
                                // This is set only after launchUrl returns, so a launch that
                                // throws leaves the tap to fall through to onCommentClick.
                                handled = true
                            } catch (e: Exception) { }
                        }
                    }
                }
                if (!handled) {
                    onCommentClick()
                }
            }
        )
    }
}

/** A long press, like the menu button, opens the comment's options. */
internal fun MutableState<Boolean>.commentItemHandleLongPressOrMenuAction() {
    value = true
}
