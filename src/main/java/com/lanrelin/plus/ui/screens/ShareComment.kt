package com.lanrelin.plus.ui.screens

import android.content.Context
import android.content.Intent
import com.lanrelin.plus.data.Comment

internal class ShareComment(
    private val context: Context
) : Function1<Comment, Unit>{
    
    override operator fun invoke(commentToShare: Comment) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "Comment by @${commentToShare.username}: \"${commentToShare.comment_text}\" on LanreLin")
            type = "text/plain"
        }
        // The chooser asks the user to pick the target app every time.
        context.startActivity(Intent.createChooser(sendIntent, "Share comment"))
    }
}
