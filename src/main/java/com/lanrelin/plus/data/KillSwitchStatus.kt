/*
 * Holds the kill-switch response, which Gson fills by matching JSON field names.
 */
package com.lanrelin.plus.data

data class KillSwitchStatus(
    val status: String,
    val message: String? = null,
    val min_version: String? = null,
    val update_url: String? = null,
    val timestamp: Long = 0L
)
