/*
 * Account profile; expiration may be null, type defaults to free.
 */
package com.lanrelin.plus.core.debrid

data class RealDebridUser(
    val id: Long = 0,
    val username: String = "",
    val email: String = "",
    val points: Long = 0,
    val type: String = "free",
    val expiration: String? = null
) {
    /**
     * Matches "premium" ignoring case, so "PREMIUM" counts too.
     */
    val isPremium: Boolean get() = type.equals("premium", ignoreCase = true)
}
