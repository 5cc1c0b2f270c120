/*
 * Carries a comment list with the ids the viewer liked and an admin flag, each of which may be
 * null.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class ShortDramaCommentResponse(
    val comments: List<ShortDramaComment>?,

    @SerializedName("liked_comment_ids")
    val likedCommentIds: List<Int>?,

    @SerializedName("viewer_is_admin")
    val viewerIsAdmin: Boolean? = false,
)
