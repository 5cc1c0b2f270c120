/*
 * Check-in UI state: highlighted day, whether claiming is allowed, and button text.
 */
package com.lanrelin.plus.data

data class CheckinUIState(
    val activeDay: Int,
    val canClaim: Boolean,
    val message: String
)
