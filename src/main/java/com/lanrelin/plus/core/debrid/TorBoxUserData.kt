package com.lanrelin.plus.core.debrid

/** User profile data from TorBox. */
data class TorBoxUserData(
    val email: String = "",
    val plan: Int = 0,
    val customer: String? = null
)
