/*
 * Ad timing settings. The cooldown defaults to 90,000 ms, or 90 seconds.
 */
package com.lanrelin.plus.data

data class AdSettings(
    val cooldown_ms: Long = 90_000L
)
