/*
 * Immutable state for a rewards view, where every field has a default, so RewardsUiState() gives
 * zero balance, an empty catalog, no error and nothing loading.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.RewardCatalogItem

/**
 * Separate flags track general loading and check-in loading.
 */
data class RewardsUiState(
    val loading: Boolean = false,
    val isCheckinLoading: Boolean = false,
    val balance: Int = 0,
    val isPremium: Boolean = false,
    val premiumUntil: String? = null,
    val streakDay: Int = 0,
    val checkedInToday: Boolean = false,
    val lastCheckinDate: String? = null,
    val nextStreak: Int = 0,
    val nextReward: Int = 0,
    val catalog: List<RewardCatalogItem> = emptyList(),
    val error: String? = null,
    val lastEarnedReward: Int? = null,
)
