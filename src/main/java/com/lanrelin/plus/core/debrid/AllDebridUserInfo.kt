/*
 * Holds AllDebrid profile fields; each has a default, so partial replies still build.
 */
package com.lanrelin.plus.core.debrid

data class AllDebridUserInfo(
    val username: String = "",
    val email: String = "",
    val isPremium: Boolean = false,
    val premiumUntil: Long = 0L
)
