/*
 * Provider-neutral account summary; only the provider name is required, and all other fields
 * default.
 */
package com.lanrelin.plus.core.debrid

data class DebridAccountInfo(
    val provider: String,
    val username: String = "",
    val isPremium: Boolean = false,
    val expirationDate: String? = null,
    val points: Long = 0,
)
