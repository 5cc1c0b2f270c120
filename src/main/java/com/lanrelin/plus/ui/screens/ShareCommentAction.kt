/*
 * Shares a comment's author and text as plain text through the system share picker.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.content.Intent
import com.lanrelin.plus.data.ShortDramaComment

class ShareCommentAction(private val context: Context) : (ShortDramaComment) -> Unit {
    override fun invoke(commentToShare: ShortDramaComment) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_TEXT,
                "Comment by @${commentToShare.username}: \"${commentToShare.commentText}\" on LanreLin",
            )
            type = "text/plain"
        }
        // Wrapping the intent in createChooser makes the system show the app picker each time
        // instead of a remembered default app.
        context.startActivity(Intent.createChooser(sendIntent, "Share comment"))
    }
}
