package com.lanrelin.plus.data

import java.util.concurrent.atomic.AtomicInteger

/**
 * Counter for ad impressions on play.
 * Shows the ad every other time the user clicks play.
 * Premium users and admins never see the ad.
 */
object PlayAdCounter {
    /**
     * Atomic, so concurrent play clicks never share a count.
     */
    private val counter = AtomicInteger(0)

    /**
     * Returns true if the ad should be shown for this click.
     * Shows on every 2nd click. Premium users and admins always get false.
     */
    fun shouldShowAdOnPlay(): Boolean {
        val isPremium = UserDataStore.hasPremiumAccess || FeatureGate.isPremium.value || FeatureGate.isAdmin.value
        if (isPremium) return false
        // The count advances only for non-premium clicks: the first click gives 1 and no ad, the
        // second gives 2 and an ad.
        val count = counter.incrementAndGet()
        return count % 2 == 0
    }

    /**
     * Reset the counter.
     */
    fun reset() {
        counter.set(0)
    }
}
