/*
 * Carries a sponsor claim's outcome: success flag, reward, new balance and message.
 */
package com.lanrelin.plus.data

data class SponsorClaimResult(
    val success: Boolean,
    val reward: Int,
    val balance: Int,
    val message: String
)
