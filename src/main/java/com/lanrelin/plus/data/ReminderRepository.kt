/*
 * Reads and changes the user's reminders through ApiClient, always on Dispatchers.IO, and parses
 * the returned JSON with Gson into response DTOs. Reminded keys and released reminders both come
 * from the same getMyReminders call. toggle sends a set or unset action depending on the current
 * state. Null responses and thrown exceptions become Result.failure, or an empty list for released
 * reminders.
 */
package com.lanrelin.plus.data

import com.lanrelin.plus.data.remote.dto.MyRemindersResponse
import com.lanrelin.plus.data.remote.dto.ReminderDto
import com.lanrelin.plus.data.remote.dto.ReminderToggleResponse
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReminderRepository {

    private val gson = Gson()

        /** set of "movie:123" or "tv:45" keys that are currently subscribed */
    suspend fun getRemindedKeys(): Result<Set<String>> = withContext(Dispatchers.IO) {
        return@withContext try {
            val json = ApiClient.getMyReminders()
            if (json != null) {
                val root = gson.fromJson(json, MyRemindersResponse::class.java)
                // Each key joins media type and id, so mediaType "tv" with tmdbId 45 gives
                // "tv:45"; duplicates collapse into one entry.
                val keys = root.results.map { "${it.mediaType}:${it.tmdbId}" }.toSet()
                Result.success(keys)
            } else {
                Result.failure(Exception("Failed to fetch reminders"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

        /** reminders that have been released (release_date <= today) */
    suspend fun getReleasedReminders(): List<ReminderDto> = withContext(Dispatchers.IO) {
        return@withContext try {
            val json = ApiClient.getMyReminders()
            if (json != null) {
                val root = gson.fromJson(json, MyRemindersResponse::class.java)
                // Zero-padded yyyy-MM-dd strings sort the same as dates, so the filter below can
                // compare them as plain strings; Locale.US keeps the digits ASCII.
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                // A true isReleased flag is enough on its own; otherwise the item needs a
                // non-blank release date on or before today.
                root.results.filter { it.isReleased == true || (!it.releaseDate.isNullOrBlank() && it.releaseDate <= today) }
            } else emptyList()
        } catch (e: Exception) {
            // Any failure, including bad JSON, looks the same to callers as having no released
            // reminders.
            emptyList()
        }
    }

    suspend fun toggle(
        tmdbId: Long,
        mediaType: String,
        releaseDate: String?,
        currentlyReminded: Boolean,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
                // action: "set" if not reminded, "unset" if reminded
        val action = if (currentlyReminded) "unset" else "set"
        return@withContext try {
            // A null release date is sent as an empty string.
            val json = ApiClient.setReminder(tmdbId, mediaType, releaseDate.orEmpty(), action)
            if (json != null) {
                val res = gson.fromJson(json, ReminderToggleResponse::class.java)
                // The returned Boolean is the server's reminded state, not the locally flipped
                // value.
                if (res.ok) Result.success(res.reminded) else Result.failure(Exception("Action failed"))
            } else {
                Result.failure(Exception("Network error"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
