package com.lanrelin.plus.data.remote.dto

/**
 * The reminders the user has set.
 */
data class MyRemindersResponse(
    val results: List<ReminderDto> = emptyList()
)
