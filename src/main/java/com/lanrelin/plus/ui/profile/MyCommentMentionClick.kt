/*
 * Click callback for a mention notification that opens the mentioned media, and does nothing when
 * the media id is null or blank.
 */
package com.lanrelin.plus.ui.profile

import com.lanrelin.plus.data.NotificationItem

internal class MyCommentMentionClick(
    private val mention: NotificationItem,
    private val onMediaClick: (String, String, String) -> Unit
) : () -> Unit {
    override fun invoke() = onClick()
    private fun onClick() {
        // A missing media type falls back to movie for both arguments.
        if (!mention.media_id.isNullOrBlank()) {
            // The media type also fills the source argument.
            onMediaClick(
                mention.media_type ?: "movie",
                mention.media_id,
                mention.media_type ?: "movie"
            )
        }
    }
}
