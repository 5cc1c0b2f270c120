/*
 * Turns gestures on a comment card into actions: a long press goes to the options handler, and a
 * tap is shifted from card space into the text layout, turned into a character offset and matched
 * against the string's annotations to pick the tag, user or link callback, or onCommentClick
 * otherwise. The layout result and both sets of coordinates are read from MutableState at tap
 * time, so they must be filled in by layout callbacks first; while any of them is null, every tap
 * goes to onCommentClick.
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

// ─── Clickable Comment Text ───────────────────────────────────────────────────
//
// Tappable entity types (encoded in annotation item):
//   "MOVIE_TAG"    → "id|true" or "id|1" (TV), otherwise a movie
//   "USER_MENTION" → "@username"
//   "URL"          → the URL string ("https://" is added when it lacks "http")
//
// All three are tappable; taps anywhere else (or on an entity that could not
// be handled) call onCommentClick. A long press opens the options menu.

internal class CommentTapHandler(
    private val showOptions: MutableState<Boolean>,
    private val annotatedString: AnnotatedString,
    private val onTagClick: (tmdbId: Long, isTv: Boolean) -> Unit,
    private val onUserClick: (Comment) -> Unit,
    private val context: Context,
    private val onCommentClick: () -> Unit,
    private val textLayoutResult: MutableState<TextLayoutResult?>,
    private val cardCoordinates: MutableState<LayoutCoordinates?>,
    private val textCoordinates: MutableState<LayoutCoordinates?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                liveTvCommentItemHandleLongPressOrMenuAction(showOptions)
            },
            onTap = { tapOffset ->
                val layout = textLayoutResult.value
                val cardCoords = cardCoordinates.value
                val textCoords = textCoordinates.value

                val consumed = if (layout != null && cardCoords != null && textCoords != null) {
                    // Gives the text's top-left corner in the card's space; the tap offset is
                    // treated as card-local, so with the text at (16, 40) a tap at (30, 50)
                    // becomes (14, 10) inside the text.
                    val textOffsetInCard = cardCoords.localPositionOf(textCoords, Offset.Zero)
                    val xInText = tapOffset.x - textOffsetInCard.x
                    val yInText = tapOffset.y - textOffsetInCard.y

                    // Taps in the card's padding around the text are rejected here, because
                    // getOffsetForPosition clamps to the nearest character and would otherwise
                    // fire an entity beside the tap.
                    if (xInText >= 0 && yInText >= 0 && xInText <= layout.size.width && yInText <= layout.size.height) {
                        val offset = layout.getOffsetForPosition(Offset(xInText, yInText))

                        // All three kinds are looked up at the same character; if ranges overlap,
                        // the when below gives a movie tag priority, then a mention, then a URL.
                        val movieAnn = annotatedString.getStringAnnotations("MOVIE_TAG", offset, offset).firstOrNull()
                        val userAnn  = annotatedString.getStringAnnotations("USER_MENTION", offset, offset).firstOrNull()
                        val urlAnn   = annotatedString.getStringAnnotations("URL", offset, offset).firstOrNull()

                        when {
                            movieAnn != null -> {
                                // "123|true" or "123|1" gives id 123 as TV, while "123" alone
                                // gives a movie; an id that is not a number yields false, so the
                                // tap falls back to onCommentClick.
                                val parts = movieAnn.item.split("|")
                                val tmdbId = parts.getOrNull(0)?.toLongOrNull()
                                val isTv = parts.getOrNull(1) == "true" || parts.getOrNull(1) == "1"
                                if (tmdbId != null) { onTagClick(tmdbId, isTv); true } else false
                            }
                            userAnn != null -> {
                                val uname = userAnn.item.removePrefix("@")
                                // Only the username and display name come from the mention; every
                                // other field of this Comment is a fixed default, not real comment
                                // data.
                                onUserClick(
                                    Comment(
                                        id = 0, user_id = 0, comment_text = "",
                                        username = uname, display_name = uname,
                                        avatar_url = null,
                                        replies = emptyList()
                                    )
                                )
                                true
                            }
                            urlAnn != null -> {
                                try {
                                    CustomTabsIntent.Builder().build()
                                        .launchUrl(context, Uri.parse(urlAnn.item.let { if (it.startsWith("http")) it else "https://$it" }))
                                    true
                                } catch (_: Exception) { false }
                            }
                            else -> false
                        }
                    } else false
                } else false

                if (!consumed) onCommentClick()
            }
        )
    }
}
