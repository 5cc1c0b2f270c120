/*
 * Immutable snapshot of a user's rewards: points balance, premium status, check-in streak, task
 * map and reward catalog, all defaulting to empty.
 */
package com.lanrelin.plus.data

data class RewardsState(
    val balance: Int = 0,
    val isPremium: Boolean = false,
    val premiumUntil: String? = null,
    val streakDay: Int = 0,
    val checkedInToday: Boolean = false,
    val lastCheckinDate: String? = null,
    val nextStreak: Int = 0,
    val nextReward: Int = 0,
    val tasks: Map<String, String?> = emptyMap(),
    val catalog: List<RewardCatalogItem> = emptyList(),
)
