/*
 * Share link with its reward points, share counts against daily and monthly caps, and balance.
 */
package com.lanrelin.plus.data

data class ShareInfo(
    val link: String,
    val slug: String,
    val rewardPoints: Int,
    val todayCount: Int,
    val monthCount: Int,
    val dailyCap: Int,
    val monthlyCap: Int,
    val balance: Int,
)
