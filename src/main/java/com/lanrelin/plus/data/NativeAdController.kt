/*
 * Decides when a native ad may be shown and hands out ad links, keeping all counters in
 * process-wide singleton state. initialize resets the session clock and counters, and recordAction
 * counts user actions. shouldTriggerAd checks flags, premium access, a start-up delay, a cooldown
 * and the action count without changing state. getNextAdAndMark picks a random link and restarts
 * the cooldown and action count.
 */
package com.lanrelin.plus.data

import android.content.Context

object NativeAdController {

    private var currentActions = 0
    private var actionThreshold = 3
    private var lastAdTime = 0L
    private var sessionStartTime = System.currentTimeMillis()
    private var adLinks: List<String> = emptyList()
    private var adIndex = 0
    private var cooldownMs = 300_000L
    private var initialDelayMs = 180_000L

    fun initialize(context: Context) {
        val config = AdManager(context).getCachedAdConfig()
        adLinks = config?.ad_links ?: emptyList()
        cooldownMs = 300_000L
        sessionStartTime = System.currentTimeMillis()
        lastAdTime = 0L
        currentActions = 0
    }

    fun recordAction() { currentActions++ }

    fun shouldTriggerAd(isNaturalTransition: Boolean = false): Boolean {
        if (!FeatureGate.refreshComplete.value) return false
        if (!FeatureGate.showAds.value || FeatureGate.isPremium.value || FeatureGate.isAdmin.value || UserDataStore.hasPremiumAccess) return false
        val ads = FeatureGate.adUrls.value
        if (ads.isEmpty()) return false
        val now = System.currentTimeMillis()
        if (now - sessionStartTime < initialDelayMs) return false
        // A zero lastAdTime means no ad has been shown yet, so no cooldown applies; e.g. an ad
        // marked at 200 s blocks the next until 500 s.
        if (lastAdTime > 0 && (now - lastAdTime) < cooldownMs) return false
        if (currentActions < actionThreshold) return false
        // Even with every gate passed, the result is true only when the caller reports a natural
        // transition.
        return isNaturalTransition
    }

    fun getNextAdAndMark(): String? {
        if (!FeatureGate.refreshComplete.value) return null
        if (!FeatureGate.showAds.value || FeatureGate.isPremium.value || FeatureGate.isAdmin.value || UserDataStore.hasPremiumAccess) return null
        val ads = FeatureGate.adUrls.value
        if (ads.isEmpty()) return null
        val link = ads.random()
        lastAdTime = System.currentTimeMillis()
        currentActions = 0
        return link
    }
}
