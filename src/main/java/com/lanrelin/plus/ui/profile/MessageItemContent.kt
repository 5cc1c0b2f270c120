/*
 * Each row takes its Message from the shared items list by index and hands MessageCard two
 * callbacks. One sends the id of an unread message to MessagesViewModel.markRead. The other opens
 * a tapped URL with an ACTION_VIEW intent.
 */
package com.lanrelin.plus.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanrelin.plus.data.Message
import com.lanrelin.plus.viewmodel.MessagesViewModel

/**
 * Renders the message at a list index; clicking marks it read, links open in an external app.
 */
class MessageItemContent(
    private val items: List<Any?>,
    private val vm: MessagesViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a Message.
        val msg = items[index] as Message
        MessageCard(
            msg,
            { if (!msg.isRead) vm.markRead(msg.id) },
            { url: String ->
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // The NEW_TASK flag lets startActivity work from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        )
    }
}
