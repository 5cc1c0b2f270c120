/*
 * Click callback that passes the stored comment's source, media id and media type, in that order,
 * to the media-navigation callback.
 */
package com.lanrelin.plus.ui.profile

import com.lanrelin.plus.data.MyComment

// Opens the media the comment was written on.
internal class MyCommentMediaClick(
    private val onMediaClick: (String, String, String) -> Unit,
    private val item: MyComment
) : () -> Unit {
    override fun invoke() = onClick()
    private fun onClick() {
        onMediaClick(
            item.source,
            item.mediaId,
            item.mediaType
        )
    }
}
