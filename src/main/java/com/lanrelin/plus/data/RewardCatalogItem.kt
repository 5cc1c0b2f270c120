/*
 * Pairs a reward's points cost and premium days with an affordability flag.
 */
package com.lanrelin.plus.data

data class RewardCatalogItem(
    val id: Int,
    val pointsCost: Int,
    val premiumDays: Int,
    val affordable: Boolean
)
