/*
 * Holds app-wide premium, admin, ad, download-limit and badge state as read-only StateFlows backed
 * by private mutable flows in a singleton. refresh fetches two JSON endpoints through getJson on
 * an IO coroutine, while updateFromSubscriptionStatus applies a subscription JSON on the caller's
 * thread and reset restores logged-out values. After the refresh and subscription paths, the
 * premium and admin flags are copied into UserDataStore. refreshComplete becomes true after either
 * update path, even when refresh fails, and only reset clears it. The ad helpers check
 * shouldShowAd and fall back to DEFAULT_AD_URLS whenever the loaded list is empty.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Central holder of premium and ad feature state.
 *
 * State is filled from premium_features.php and ads.php (see [refresh])
 * or from a subscription status response (see [updateFromSubscriptionStatus]).
 */
object FeatureGate {
    private const val TAG = "FeatureGate"

    // ── Core premium state ──
    private val _isPremium = MutableStateFlow(false)
    val isPremium: StateFlow<Boolean> = _isPremium.asStateFlow()

    private val _isAdmin = MutableStateFlow(false)
    val isAdmin: StateFlow<Boolean> = _isAdmin.asStateFlow()

    // ── Ads ──
    private val _showAds = MutableStateFlow(true)
    val showAds: StateFlow<Boolean> = _showAds.asStateFlow()

    /**
     * Fallback list for the ad helpers whenever _adUrls is empty, as it is right after reset.
     */
    private val DEFAULT_AD_URLS = listOf(
        "https://www.stream-portal.example/s/ads.php",
        "https://www.stream-portal.example/s/ad.php"
    )

    /**
     * Starts with the defaults, and refresh replaces it only when the ads response yields at least
     * one URL.
     */
    private val _adUrls = MutableStateFlow<List<String>>(DEFAULT_AD_URLS)
    val adUrls: StateFlow<List<String>> = _adUrls.asStateFlow()

    // ── Downloads ──
    private val _maxDownloads = MutableStateFlow(3)
    val maxDownloads: StateFlow<Int> = _maxDownloads.asStateFlow()

    // ── Verification color ──
    private val _verificationColor = MutableStateFlow<String?>(null)
    val verificationColor: StateFlow<String?> = _verificationColor.asStateFlow()

    // ── Subscription expiry date ──
    private val _subscriptionExpiresAt = MutableStateFlow<String?>(null)
    val subscriptionExpiresAt: StateFlow<String?> = _subscriptionExpiresAt.asStateFlow()

    // ── Badge color permission ──
    private val _canChangeBadgeColor = MutableStateFlow(false)
    val canChangeBadgeColor: StateFlow<Boolean> = _canChangeBadgeColor.asStateFlow()

    /**
     * Initial palette; refresh replaces it only with a non-empty array, and reset restores these
     * same six values.
     */
    private val _allowedBadgeColors = MutableStateFlow(
        listOf("#C20EC1", "#13D51C", "#191BDE", "#FFD936", "#4CF1E6", "#098999")
    )
    val allowedBadgeColors: StateFlow<List<String>> = _allowedBadgeColors.asStateFlow()

    /**
     * Only updateFromSubscriptionStatus sets this; refresh leaves it unchanged.
     */
    private val _daysRemaining = MutableStateFlow(0)
    val daysRemaining: StateFlow<Int> = _daysRemaining.asStateFlow()

    // ── Refresh flag ──
    private val _refreshComplete = MutableStateFlow(false)
    val refreshComplete: StateFlow<Boolean> = _refreshComplete.asStateFlow()

    /** Should banner ads be shown for the current user? */
    fun shouldShowAd(): Boolean {
        // Premium or admin state from this object or from UserDataStore.hasPremiumAccess hides ads
        // before the server's showAds flag is consulted.
        if (_isPremium.value || _isAdmin.value) return false
        if (UserDataStore.hasPremiumAccess) return false
        return _showAds.value
    }

    /** Get a random ad URL, or null if ads should not be shown */
    fun getRandomAdUrl(): String? {
        if (!shouldShowAd()) return null
        val list = if (_adUrls.value.isNotEmpty()) _adUrls.value else DEFAULT_AD_URLS
        return list.randomOrNull() ?: "https://www.stream-portal.example/s/ads.php"
    }

    /** Get all ad URLs, falling back to the defaults when none are loaded */
    fun getAdUrlsList(): List<String> {
        return if (_adUrls.value.isNotEmpty()) _adUrls.value else DEFAULT_AD_URLS
    }

    /** Get a random ad URL for the web page layer */
    fun getWebAdUrl(): String {
        // Unlike getRandomAdUrl, this skips shouldShowAd, so it returns a URL even for premium
        // users and the caller must decide whether to display it.
        val list = getAdUrlsList()
        return list.randomOrNull() ?: "https://www.stream-portal.example/s/ads.php?view=web"
    }

    /**
     * Refresh all premium and ad data from the API in the background.
     */
    fun refresh(context: Context? = null, token: String? = null) {
        // Token precedence is the explicit argument, then ApiClient.token, then the saved session
        // if a context is given; a null token sends requests without an Authorization header.
        val activeToken = token ?: ApiClient.token ?: context?.let { SessionManager(it).getToken() }
        Log.d(TAG, ">>> refresh() called, token present: ${!activeToken.isNullOrBlank()}")
        // Returns at once; results reach the flows later, so callers should observe
        // refreshComplete rather than read values right after calling.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The two requests run one after the other, and each response is applied only if
                // getJson parsed it, so one endpoint failing does not block the other.
                val premiumResponse = getJson(DomainManager.buildBackendUrl("premium_features.php"), activeToken)
                val adsResponse = getJson(DomainManager.buildBackendUrl("ads.php"), activeToken)

                // Every premium field is overwritten; absent keys become false or 3 rather than
                // keeping earlier values, and blank strings become null.
                if (premiumResponse != null) {
                    // Update premium state from server
                    _isPremium.value = premiumResponse.optBoolean("is_premium", false)
                    _isAdmin.value = premiumResponse.optBoolean("is_admin", false)
                    _maxDownloads.value = premiumResponse.optInt("max_downloads", 3)
                    _canChangeBadgeColor.value = premiumResponse.optBoolean("can_change_badge_color", false)

                    val color = premiumResponse.optString("verification_color", "")
                    _verificationColor.value = color.ifBlank { null }

                    val expiresAt = premiumResponse.optString("subscription_expires_at", "")
                    _subscriptionExpiresAt.value = expiresAt.ifBlank { null }

                    // Parse allowed badge colors
                    val colorsJson = premiumResponse.optJSONArray("allowed_badge_colors")
                    if (colorsJson != null) {
                        val colorsList = mutableListOf<String>()
                        for (i in 0 until colorsJson.length()) {
                            colorsList.add(colorsJson.getString(i))
                        }
                        // An empty array keeps the current palette instead of clearing it.
                        if (colorsList.isNotEmpty()) {
                            _allowedBadgeColors.value = colorsList
                        }
                    }

                    // Sync to UserDataStore
                    UserDataStore.isPremium = _isPremium.value
                    UserDataStore.isAdmin = _isAdmin.value
                    // The colour is copied only when non-null, so a server-cleared colour leaves
                    // UserDataStore's previous value in place.
                    _verificationColor.value?.let { UserDataStore.verificationColor = it }
                }

                // show_ads wins over enabled: {"enabled":false} gives false,
                // {"show_ads":true,"enabled":false} gives true, and {} gives true.
                if (adsResponse != null) {
                    // Prefer "show_ads", fall back to "enabled"
                    _showAds.value = when {
                        adsResponse.has("show_ads") -> adsResponse.optBoolean("show_ads", true)
                        adsResponse.has("enabled") -> adsResponse.optBoolean("enabled", true)
                        else -> true
                    }
                    // URLs from ad_urls come first, then ad_links, appended as-is with duplicates
                    // kept.
                    val urls = mutableListOf<String>()
                    // Collect URLs from both ad_urls and ad_links
                    val adUrlsArray = adsResponse.optJSONArray("ad_urls")
                    if (adUrlsArray != null) {
                        for (i in 0 until adUrlsArray.length()) {
                            urls.add(adUrlsArray.getString(i))
                        }
                    }
                    val adLinksArray = adsResponse.optJSONArray("ad_links")
                    if (adLinksArray != null) {
                        for (i in 0 until adLinksArray.length()) {
                            urls.add(adLinksArray.getString(i))
                        }
                    }
                    // An empty result keeps the previously loaded list.
                    if (urls.isNotEmpty()) {
                        _adUrls.value = urls
                    }
                }

                // Mark refresh as complete
                _refreshComplete.value = true

                Log.d(TAG, ">>> refreshed: isPremium=${_isPremium.value} showAds=${_showAds.value} maxDownloads=${_maxDownloads.value} adUrls=${_adUrls.value.size}")
            } catch (e: Exception) {
                Log.e(TAG, ">>> refresh FAILED", e)
                // Fields written before the exception keep their new values, and observers of
                // refreshComplete proceed regardless.
                _refreshComplete.value = true  // still mark complete on failure
            }
        }
    }

    /** Update centralized state when subscription status is fetched */
    fun updateFromSubscriptionStatus(json: JSONObject) {
        // Unlike refresh, this leaves adUrls, canChangeBadgeColor and allowedBadgeColors untouched
        // and uses ads_enabled instead of enabled as the fallback ads key.
        _isPremium.value = json.optBoolean("is_premium", false)
        _isAdmin.value = json.optBoolean("is_admin", false)
        _showAds.value = when {
            json.has("show_ads") -> json.optBoolean("show_ads", true)
            json.has("ads_enabled") -> json.optBoolean("ads_enabled", true)
            else -> true
        }
        _maxDownloads.value = json.optInt("max_downloads", 3)
        val color = json.optString("verification_color", "")
        _verificationColor.value = color.ifBlank { null }
        val expiresAt = json.optString("subscription_expires_at", "")
        _subscriptionExpiresAt.value = expiresAt.ifBlank { null }
        _daysRemaining.value = json.optInt("days_remaining", 0)

        // Sync to UserDataStore
        UserDataStore.isPremium = _isPremium.value
        UserDataStore.isAdmin = _isAdmin.value
        _verificationColor.value?.let { UserDataStore.verificationColor = it }
        _refreshComplete.value = true
    }

    /** Reset to default (logged out state) */
    fun reset() {
        _isPremium.value = false
        _isAdmin.value = false
        // Unlike the initial true, the logged-out state hides ads; the empty URL list makes
        // getAdUrlsList fall back to the defaults.
        _showAds.value = false
        _maxDownloads.value = 3
        _verificationColor.value = null
        _subscriptionExpiresAt.value = null
        _adUrls.value = emptyList()
        _daysRemaining.value = 0
        _canChangeBadgeColor.value = false
        _allowedBadgeColors.value = listOf("#C20EC1", "#13D51C", "#191BDE", "#FFD936", "#4CF1E6", "#098999")
        // Stays false until the next refresh or subscription update completes.
        _refreshComplete.value = false
        UserDataStore.isPremium = false
        UserDataStore.isAdmin = false
    }

    /**
     * Blocking call, so callers run it off the main thread as refresh does; it returns a
     * JSONObject only for a 2xx status with a non-blank body, logs and returns null otherwise, and
     * catches any exception, including malformed JSON, as null.
     */
    private fun getJson(url: String, token: String?): JSONObject? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) LanreLin")
            conn.setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            val code = conn.responseCode
            // Error responses are read from errorStream, which may be null and then yields an
            // empty body for the log line.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }
                ?: ""
            // For example, a 204 with no body returns null, and a 200 whose body is "[]" makes
            // JSONObject throw, which the catch turns into null.
            if (code in 200..299 && body.isNotBlank()) JSONObject(body) else {
                Log.e(TAG, "GET $url returned code $code: $body")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "GET $url failed", e)
            null
        } finally {
            // Runs on every path, including the early null returns and caught exceptions.
            conn.disconnect()
        }
    }
}
