/*
 * Picks base URLs for four kinds of server from fixed, ordered domain lists and joins request
 * paths onto them. Each kind has its own volatile index into its list. The getters read that
 * index, the rotate methods advance it by one with wraparound, and resetToPrimary sets every index
 * back to zero. The build methods call the matching getter, so after a rotation every URL built
 * afterwards uses the new domain.
 */
package com.lanrelin.plus.data

import android.util.Log

/**
 * Manages primary and fallback domains and the currently active one of each kind.
 */
object DomainManager {
    
    private const val TAG = "DomainManager"
    
    // Primary domains (in order of preference)
    val backendDomains = listOf(
        "https://www.mirror-one.example/s/",        // Primary backend
        "https://www.mirror-two.example/s/",        // Backup backend
        "https://www.mirror-three.example/s/"       // Tertiary fallback
    )
    
    val siteDomains = listOf(
        "https://portal.example/",                  // Primary site
        "https://www.mirror-two.example/",          // Backup site
        "https://www.mirror-three.example/"         // Tertiary fallback
    )
    
    /**
     * The status and ad lists hold five entries, so their indices can go up to 4 before wrapping.
     */
    val statusDomains = listOf(
        "https://status.portal.example/",           // Primary status
        "https://status.mirror-two.example/",       // Backup status
        "https://status.mirror-three.example/",     // Tertiary status fallback
        "https://www.mirror-two.example/",
        "https://www.mirror-three.example/"
    )

    val adDomains = listOf(
        "https://ads.mirror-one.example/",          // Primary ad server
        "https://ads.mirror-two.example/",          // Secondary ad server
        "https://ads.mirror-three.example/",        // Tertiary fallback
        "https://www.mirror-two.example/s/",
        "https://www.mirror-three.example/s/"
    )
    
    // Current active indices
    @Volatile
    var activeBackendIndex = 0
    
    @Volatile
    var activeSiteIndex = 0

    @Volatile
    var activeStatusIndex = 0

    @Volatile
    var activeAdIndex = 0
    
    fun getBackendBaseUrl(): String {
        // getOrElse falls back to the first entry when the index lies outside the list, so an
        // out-of-range index does not throw here. The chosen domain is then passed through
        // stubUrl.
        return stubUrl(backendDomains.getOrElse(activeBackendIndex) { backendDomains.first() })
    }
    
    fun getSiteBaseUrl(): String {
        return stubUrl(siteDomains.getOrElse(activeSiteIndex) { siteDomains.first() })
    }

    fun getStatusBaseUrl(): String {
        return stubUrl(statusDomains.getOrElse(activeStatusIndex) { statusDomains.first() })
    }

    fun getAdBaseUrl(): String {
        return stubUrl(adDomains.getOrElse(activeAdIndex) { adDomains.first() })
    }
    
    /**
     * Sets every index back to 0, so each getter returns the first entry of its list.
     */
    fun resetToPrimary() {
        activeBackendIndex = 0
        activeSiteIndex = 0
        activeStatusIndex = 0
        activeAdIndex = 0
    }
    
    fun rotateBackendDomain() {
        // Wraps using modulo: with three backend domains, index 2 becomes (2 + 1) % 3 = 0, back to
        // the primary.
        val nextIndex = (activeBackendIndex + 1) % backendDomains.size
        // This log line indexes the list directly, so unlike the getters it throws if
        // activeBackendIndex lies outside the list.
        Log.w(TAG, "Rotating backend domain from ${backendDomains[activeBackendIndex]} to ${backendDomains[nextIndex]}")
        activeBackendIndex = nextIndex
    }
    
    fun rotateSiteDomain() {
        val nextIndex = (activeSiteIndex + 1) % siteDomains.size
        Log.w(TAG, "Rotating site domain from ${siteDomains[activeSiteIndex]} to ${siteDomains[nextIndex]}")
        activeSiteIndex = nextIndex
    }

    fun rotateStatusDomain() {
        // With five status domains the cycle runs 0 through 4 and then back to 0.
        val nextIndex = (activeStatusIndex + 1) % statusDomains.size
        Log.w(TAG, "Rotating status domain from ${statusDomains[activeStatusIndex]} to ${statusDomains[nextIndex]}")
        activeStatusIndex = nextIndex
    }

    fun buildBackendUrl(endpoint: String): String {
        val base = getBackendBaseUrl()
        // Only one leading slash is removed, so "/api" and "api" give the same result.
        val clean = endpoint.removePrefix("/")
        // Joins with exactly one slash whether or not the base ends in one: a base ending "/s/"
        // plus "api" gives ".../s/api".
        return if (base.endsWith("/")) "$base$clean" else "$base/$clean"
    }
    
    fun buildSiteUrl(path: String): String {
        val base = getSiteBaseUrl()
        val clean = path.removePrefix("/")
        return if (base.endsWith("/")) "$base$clean" else "$base/$clean"
    }

    fun buildStatusUrl(path: String): String {
        val base = getStatusBaseUrl()
        val clean = path.removePrefix("/")
        return if (base.endsWith("/")) "$base$clean" else "$base/$clean"
    }

    fun buildAdUrl(path: String): String {
        val base = getAdBaseUrl()
        val clean = path.removePrefix("/")
        return if (base.endsWith("/")) "$base$clean" else "$base/$clean"
    }
}
