/*
 * Fetches released reminders from ReminderRepository and turns each one into a NotificationItem
 * for display. It then replaces the snapshot list's contents on the Main dispatcher. The
 * repository call runs in the caller's context.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lanrelin.plus.data.NotificationItem
import com.lanrelin.plus.data.ReminderRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncReleasedReminders(releasedReminders: SnapshotStateList<NotificationItem>) {
    val repo = ReminderRepository()
    val released = repo.getReleasedReminders()
    val formatted = released.map {
        val title = it.title?.takeIf { t -> t.isNotBlank() } ?: "Reminded Content"
        // An explicit posterUrl wins; a relative posterPath gets the image base URL prepended, and
        // an absolute one is kept.
        val posterUrl = it.posterUrl ?: it.posterPath?.let { path ->
            if (path.startsWith("http")) path else "https://image.tmdb.org/t/p/w500$path"
        }
        // Without an overview, mediaType "tv" reads "TV Show" and anything else reads "Movie".
        val body = it.overview?.takeIf { overview -> overview.isNotBlank() }
            ?: "The ${if (it.mediaType == "tv") "TV Show" else "Movie"} you set a reminder for ($title) has been officially released. Tap to watch now!"
        // The id is offset from tmdbId, so tmdbId 550 gives id 900550; created_at appends midnight
        // to releaseDate.
        NotificationItem(
            id = it.tmdbId + 900000,
            type = "reminder_released",
            media_id = it.tmdbId.toString(),
            media_type = it.mediaType,
            created_at = if (it.releaseDate.isNullOrBlank()) "2026-10-12 00:00:00" else "${it.releaseDate} 00:00:00",
            from_user_display_name = "LanreLin",
            from_user_avatar = posterUrl ?: "https://media.streaming.example/s/uploads/staff_icon.png",
            comment_preview = "$title is now available to watch!",
            messageBody = body,
            messageImageUrl = posterUrl
        )
    }
    // Clearing and then adding on Main replaces the whole list, so reminders no longer returned
    // disappear from the UI.
    withContext(Dispatchers.Main) {
        releasedReminders.clear()
        releasedReminders.addAll(formatted)
    }
}
