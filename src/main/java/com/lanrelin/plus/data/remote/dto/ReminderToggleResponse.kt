package com.lanrelin.plus.data.remote.dto

/** Result of switching a reminder on or off. */
data class ReminderToggleResponse(
    val ok: Boolean,
    val reminded: Boolean
)
