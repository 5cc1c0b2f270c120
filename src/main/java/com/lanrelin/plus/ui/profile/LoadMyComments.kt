/*
 * Fills three Compose states for a profile screen: it raises the loading flag, fetches the user's
 * comments from the repository, derives mentions by filtering notifications cached in
 * UserDataStore, then clears the flag.
 */
package com.lanrelin.plus.ui.profile

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.MessagesRepository
import com.lanrelin.plus.data.MyComment
import com.lanrelin.plus.data.NotificationItem
import com.lanrelin.plus.data.UserDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMyComments(
    repo: MessagesRepository,
    isLoading: MutableState<Boolean>,
    comments: MutableState<List<MyComment>>,
    mentions: MutableState<List<NotificationItem>>
) {
    isLoading.value = true
    try {
        // Load My Comments
        val commentsResult = repo.getMyComments()
        // On a failed result the comment list keeps its previous value and nothing is reported.
        if (commentsResult.isSuccess) {
            withContext(Dispatchers.Main) {
                comments.value = commentsResult.getOrThrow()
            }
        }

        // Loading Mentions from the user's notifications
        val allNotifications = UserDataStore.notifications
        val currentUsername = UserDataStore.username
        
        val filteredMentions = allNotifications.filter { item ->
            (item.type == "mention" || item.type == "short_drama_mention" || item.type == "reply") &&
            (if (currentUsername.isNotBlank()) {
                // With a known username, a reply counts only if its preview contains "@username",
                // ignoring case, while mention types always pass; with a blank username every
                // reply passes too.
                item.comment_preview?.contains("@$currentUsername", ignoreCase = true) == true ||
                item.type == "mention" || 
                item.type == "short_drama_mention"
            } else true)
        }

        withContext(Dispatchers.Main) {
            mentions.value = filteredMentions
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Runs after success or a caught exception, so the loading flag is reset either way.
        withContext(Dispatchers.Main) {
            isLoading.value = false
        }
    }
}
