/*
 * Holds the signed-in user's profile, library lists, browser data and UI preferences as
 * Compose-observable state in one process-wide object, and mirrors most of it into a
 * SharedPreferences file as JSON. `init` must run first: it opens the main preference file and the
 * separate payment-gate file, then restores state through `loadSettings`. Until then `prefs` is
 * null, so saves do nothing and reads of custom episodes or seasons return empty. Mutating helpers
 * change the in-memory state and then call `saveSettings`, which rewrites every mirrored key in
 * one asynchronous apply. Watchlist, history and notifications are refreshed from `ApiClient` by
 * the suspend loaders, and notification deletes are sent in the background on the IO dispatcher.
 */
package com.lanrelin.plus.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch

/**
 * Every field backed by `mutableStateOf`, `mutableStateListOf` or `mutableStateMapOf` is snapshot
 * state, so composables that read it recompose when a setter or an in-place list or map change
 * runs here.
 */
object UserDataStore {

    /**
     * One Gson instance serves every JSON round trip; the anonymous `TypeToken` subclasses below
     * supply the generic element types that erasure would otherwise lose.
     */
    private val gson = Gson()

    /**
     * Null until `init`. Every use goes through `?.`, so calls made before `init` skip persistence
     * instead of throwing.
     */
    private var prefs: android.content.SharedPreferences? = null

    /**
     * Gates `loadAllUserData`, and `loadSettings` restores it from "saved_is_logged_in", falling
     * back to the in-memory value when that key is absent.
     */
    var isLoggedIn by mutableStateOf(false)

    /**
     * -1 is the logged-out value, which `clear` restores.
     */
    var userId by mutableStateOf(-1)
    var displayName by mutableStateOf("")
    var username by mutableStateOf("")
    var email by mutableStateOf("")
    var avatarUrl by mutableStateOf<String?>(null)
    /**
     * Used by `currentAvatarUrl` in place of `avatarUrl` only while kids mode is on.
     */
    var kidsAvatarUrl by mutableStateOf<String?>(null)
    var isKid by mutableStateOf(false)
    var hasKidsPin by mutableStateOf(false)
    /**
     * Persisted as "is_admin", and one of the conditions that grants `hasPremiumAccess`.
     */
    var isAdmin by mutableStateOf(false)

    // Premium Subscription
    var isPremium by mutableStateOf(false)
    /**
     * Kept as the raw string it was given and restored with an empty default. Nothing here parses
     * it or compares it with the clock.
     */
    var subscriptionExpiresAt by mutableStateOf("")

    /**
     * `kAvatar` is copied into a local because a delegated property cannot be smart-cast to
     * non-null. The kids avatar wins only when kids mode is on and one is set, so the result can
     * still be null when `avatarUrl` is null.
     */
    val currentAvatarUrl: String?
        get() {
            val kAvatar = kidsAvatarUrl
            return if (isKidsMode && kAvatar != null) kAvatar else avatarUrl
        }
    /**
     * Refreshed from the server by `loadWatchlist` and cached under "cached_watchlist", so the
     * last copy is available at startup before any network call. Callers mutate it in place and
     * never replace the list.
     */
    var watchlist = mutableStateListOf<WatchlistItem>()
    var history = mutableStateListOf<HistoryItem>()
    /**
     * Kept only in memory. `saveSettings` does not write it, so it stays empty after a restart
     * until `loadNotifications` runs.
     */
    var notifications = mutableStateListOf<NotificationItem>()

    /**
     * Recomputed as the count of items with `read_flag == 0` every time this object replaces or
     * trims `notifications`.
     */
    var unreadNotificationCount by mutableStateOf(0)


    /**
     * Restored from "saved_badges_json", and also read by `hasPremiumAccess`.
     */
    var badges = mutableStateListOf<Badge>()
    
    // Guest mode list (loaded in memory) for Watchlist
    var localWatchlist = mutableStateListOf<WatchlistItem>()
    // Guest short drama favorites (local, no login needed)
    var localShortDramaFavorites = mutableStateListOf<String>()
    // Guest TV favorites (local, no login needed)
    var localTvFavorites = mutableStateListOf<String>()

    // Tracks IDs of comments the user has liked to persist state.
    var likedCommentIds = mutableStateListOf<Int>()

    // State of the kids profile mode
    var isKidsMode by mutableStateOf(false)

    // Sound toggle state
    var soundEnabled by mutableStateOf(false)

    // Custom Websites list
    var customWebsites = mutableStateListOf<String>()
    /**
     * Seeds `customWebsites` in `loadSettings` whenever the stored list is absent, unreadable or
     * empty.
     */
    val defaultPopularWebsites = listOf(
        "google.com",
        "youtube.com",
        "",
        "facebook.com",
        "chatgpt.com",
        "instagram.com",
        "reddit.com",
        "whatsapp.com",
        "",
        "wikipedia.org",
        "pornhub.com"
    )

    // User-added custom servers
    var userCustomServers = mutableStateListOf<String>()

    // Website management enhancement states
    var pinnedWebsites = mutableStateListOf<String>()
    /**
     * Holds full URLs and bare domains side by side, because `markAsNotAd` adds both forms.
     */
    var whitelistedAdUrls = mutableStateListOf<String>()
    /**
     * Keyed by `extractDomain` output. A count of 5 or more makes a domain eligible for
     * `getAutoFillUrlSuggestion`.
     */
    var websiteVisitCounts = mutableStateMapOf<String, Int>()
    /**
     * Epoch milliseconds of the most recent `recordWebsiteVisit` for each domain.
     */
    var websiteLastVisited = mutableStateMapOf<String, Long>()

    // Global Bookmarks
    data class BookmarkItem(
        val title: String,
        val url: String,
        val timestamp: Long = System.currentTimeMillis()
    )
    val bookmarkedWebsites = mutableStateListOf<BookmarkItem>()

    // Browser Enhancement states
    var recentWebSearches = mutableStateListOf<String>()
    /**
     * `saveSitePassword` allows at most one entry per (domain, username) pair and puts the newest
     * at index 0.
     */
    data class SavedPassword(
        val domain: String,
        val username: String,
        val password: String,
        val savedAtMs: Long = System.currentTimeMillis()
    )
    /**
     * Persisted as "saved_passwords_json" through `saveSettings`, and emptied only by
     * `eraseAllData` or by `clearBrowsingData` with `clearPasswords = true`.
     */
    var savedPasswords = mutableStateListOf<SavedPassword>()

    // Notification tracking for toasts
    var notifiedPlayableDownloadIds = mutableStateListOf<String>()

    /**
     * Each id is recorded once. A repeat id is ignored and causes no preference write.
     */
    fun markDownloadToastNotified(downloadId: String) {
        if (!notifiedPlayableDownloadIds.contains(downloadId)) {
            notifiedPlayableDownloadIds.add(downloadId)
            saveSettings()
        }
    }

    fun syncNotifiedDownloads(currentDownloadIds: Set<String>) {
        // Ids that are no longer in the current set are pruned so the list does not keep growing.
        // For example, notified [a, b, c] with current {b} removes a and c and saves; when nothing
        // is removed, nothing is written.
        val toRemove = notifiedPlayableDownloadIds.filter { !currentDownloadIds.contains(it) }
        if (toRemove.isNotEmpty()) {
            notifiedPlayableDownloadIds.removeAll(toRemove)
            saveSettings()
        }
    }

    // LanreLin+ Local Storage For Saved Passwords
    fun saveSitePassword(domain: String, username: String, password: String) {
        // A blank domain, username or password returns without touching storage.
        if (domain.isBlank() || username.isBlank() || password.isBlank()) return
        val cleanDomain = extractDomain(domain)
        // Remove old if same domain + username
        savedPasswords.removeAll { it.domain == cleanDomain && it.username == username }
        // The replacement goes to the front, so the newest credentials for a site come first.
        savedPasswords.add(0, SavedPassword(cleanDomain, username, password))
        saveSettings()
    }

    /**
     * Empties every list and map, resets the accent colour, wipes the whole main preference file,
     * then `saveSettings` writes the current state back. Profile fields such as `isLoggedIn`,
     * `userId` and `isPremium` are not reset here, so their current values are written back too.
     * Keys that only other methods write, such as custom episodes, seasons, visited brands and the
     * last opened screen, stay removed. The separate payment-gate file is not touched.
     */
    fun eraseAllData() {
        watchlist.clear()
        history.clear()
        notifications.clear()
        unreadNotificationCount = 0
        badges.clear()
        localWatchlist.clear()
        localShortDramaFavorites.clear()
        localTvFavorites.clear()
        likedCommentIds.clear()
        customWebsites.clear()
        userCustomServers.clear()
        pinnedWebsites.clear()
        bookmarkedWebsites.clear()
        whitelistedAdUrls.clear()
        websiteVisitCounts.clear()
        websiteLastVisited.clear()
        recentWebSearches.clear()
        savedPasswords.clear()
        notifiedPlayableDownloadIds.clear()
        customAccentColor = null

        // Each `apply` updates the in-memory preference map at once and in call order, so the
        // `saveSettings` that follows writes on top of the emptied file rather than being lost.
        prefs?.let {
            val editor = it.edit()
            editor.clear()
            editor.apply()
        }
        saveSettings()
    }

    /**
     * Keeps a most-recent-first list with no duplicates, capped at 20. Matching is exact and
     * case-sensitive after trimming. Blank input does nothing.
     */
    fun recordWebSearch(query: String) {
        val cleanQuery = query.trim()
        if (cleanQuery.isBlank()) return
        // Removing an existing copy first moves a repeated query to the front without growing the
        // list.
        recentWebSearches.remove(cleanQuery)
        recentWebSearches.add(0, cleanQuery)
        // Only one item can be over the limit, because each call adds exactly one. For example, 20
        // entries plus a new query gives 21, and the oldest is dropped back to 20.
        if (recentWebSearches.size > 20) {
            recentWebSearches.removeAt(recentWebSearches.size - 1)
        }
        saveSettings()
    }

    fun recordWebsiteVisit(url: String) {
        val domain = extractDomain(url)
        val current = websiteVisitCounts[domain] ?: 0
        websiteVisitCounts[domain] = current + 1
        websiteLastVisited[domain] = System.currentTimeMillis()
        saveSettings()
    }

    fun togglePinWebsite(url: String) {
        if (pinnedWebsites.contains(url)) {
            pinnedWebsites.remove(url)
        } else {
            pinnedWebsites.add(url)
        }
        saveSettings()
    }

    /**
     * `direction` is an index offset, normally -1 or +1. An unknown URL, or a target outside the
     * list, is a no-op. For example, in [a, b, c], moving c by -1 takes it from index 2 to 1,
     * giving [a, c, b].
     */
    fun moveWebsite(url: String, direction: Int) {
        val index = customWebsites.indexOf(url)
        if (index == -1) return
        val nextIndex = index + direction
        if (nextIndex < 0 || nextIndex >= customWebsites.size) return
        val item = customWebsites.removeAt(index)
        customWebsites.add(nextIndex, item)
        saveSettings()
    }

    /**
     * Despite the name, this removes the item and reinserts it, so the entries in between shift by
     * one. For example, [a, b, c, d] with from 0 and to 2 gives [b, c, a, d]. Out-of-range or
     * equal indices do nothing.
     */
    fun swapWebsites(fromIndex: Int, toIndex: Int) {
        if (fromIndex < 0 || fromIndex >= customWebsites.size) return
        if (toIndex < 0 || toIndex >= customWebsites.size) return
        if (fromIndex == toIndex) return
        val item = customWebsites.removeAt(fromIndex)
        customWebsites.add(toIndex, item)
        saveSettings()
    }

    /**
     * Storing the host lets `isWhitelistedNotAd` accept every page on that site, while storing the
     * exact URL matches that page. Each form is added only once.
     */
    fun markAsNotAd(url: String) {
        val domain = extractDomain(url)
        if (!whitelistedAdUrls.contains(domain)) {
            whitelistedAdUrls.add(domain)
        }
        if (!whitelistedAdUrls.contains(url)) {
            whitelistedAdUrls.add(url)
        }
        saveSettings()
    }

    fun removeWhitelistedNotAd(url: String) {
        val domain = extractDomain(url)
        // Both the exact URL and its host are removed, case-insensitively, which undoes both
        // additions made by `markAsNotAd`.
        whitelistedAdUrls.removeAll { it.equals(url, true) || it.equals(domain, true) }
        saveSettings()
    }

    /**
     * A fixed set of substring and host checks is tried first and answers true at once. Otherwise
     * the raw URL, or its lowercased host, must appear exactly in `whitelistedAdUrls`. That final
     * lookup is case-sensitive, unlike the removal above.
     */
    fun isWhitelistedNotAd(url: String): Boolean {
        if (url.isBlank()) return false
        val lowUrl = url.lowercase()
        val domain = extractDomain(url).lowercase()

        // 1. Force-Whitelist existing LanreLin Domains & URLs instantly
        if (lowUrl.contains("lanrelin.") ||
            lowUrl.contains("app-lanrelin") ||
            lowUrl.contains("agasobanuyebox.com") ||
            domain.contains("lanrelin") ||
            domain == "" || domain.endsWith("") ||
            domain == "opendrive.com" || domain.endsWith(".opendrive.com")
        ) {
            return true
        }

        // 2. Check for both exact url and host (as settings saves both on "Not Ad")
        return whitelistedAdUrls.contains(url) || whitelistedAdUrls.contains(domain)
    }

    /**
     * Blank input is never bookmarked. Otherwise both sides are trimmed and lowercased before
     * comparing.
     */
    fun isBookmarked(url: String): Boolean {
        if (url.isBlank()) return false
        val cleanUrl = url.trim().lowercase()
        return bookmarkedWebsites.any { it.url.trim().lowercase() == cleanUrl }
    }

    /**
     * Returns the new state: false when an existing bookmark was removed, true when one was added.
     * A blank title falls back to the host. The stored URL keeps its original spelling, because
     * normalizing is done only for matching.
     */
    fun toggleBookmark(title: String, url: String): Boolean {
        val cleanUrl = url.trim().lowercase()
        val existing = bookmarkedWebsites.find { it.url.trim().lowercase() == cleanUrl }
        return if (existing != null) {
            bookmarkedWebsites.remove(existing)
            saveSettings()
            false
        } else {
            val newTitle = if (title.isBlank()) extractDomain(url) else title
            bookmarkedWebsites.add(0, BookmarkItem(newTitle, url))
            saveSettings()
            true
        }
    }

    fun getAutoFillUrlSuggestion(query: String): String? {
        val q = query.trim().lowercase()
        if (q.length < 2) return null
        
        // Find the first frequently visited domain that matches
        val match = websiteVisitCounts.entries
            .firstOrNull { it.value >= 5 && (it.key.contains(q) || it.key.startsWith(q)) }
        
        return match?.let { "https://" + it.key }
    }

    fun extractDomain(url: String): String {
        return try {
            val uri = android.net.Uri.parse(if (url.startsWith("http")) url else "https://$url")
            (uri.host ?: url).lowercase().removePrefix("")
        } catch (_: Exception) {
            url.lowercase().removePrefix("")
        }
    }

    /**
     * Hosts match when they are equal or when one is a dot-suffix of the other. "mail.example.com"
     * matches "example.com", but "badexample.com" does not, because the leading dot is required.
     * Either input being blank gives false.
     */
    fun isSameDomain(currentUrl: String, targetUrl: String): Boolean {
        if (currentUrl.isBlank() || targetUrl.isBlank()) return false
        val host1 = extractDomain(currentUrl)
        val host2 = extractDomain(targetUrl)
        if (host1 == host2) return true
        
        // Handle cases like mail.google.com vs google.com
        return host2.endsWith(".$host1") || host1.endsWith(".$host2")
    }

    /**
     * Recomputed on every read. It is true for the premium or admin flag, or for any badge whose
     * id, as text, equals one of the two fixed literals, or whose name is "Verified" ignoring
     * case.
     */
    val hasPremiumAccess: Boolean
        get() = isPremium || isAdmin || badges.any { animeBadge ->
            animeBadge.id.toString() == "premium" || 
            animeBadge.id.toString() == "999999" ||
            animeBadge.name.equals("Verified", true)
        }

    /**
     * The test is a substring match anywhere in the lowercased URL, not only in the host.
     */
    fun isGoogleSearchUrl(url: String): Boolean {
        if (url.isBlank()) return false
        val lowUrl = url.lowercase()
        return lowUrl.contains("google.com") || lowUrl.contains("google.cg") || lowUrl.contains("google.co.")
    }

    fun addCustomWebsite(url: String) {
        // Only lowercase scheme prefixes are stripped. New sites go to the front, and duplicates
        // are detected by exact, case-sensitive equality.
        val clean = url.trim().removePrefix("https://").removePrefix("http://")
        if (clean.isNotBlank() && !customWebsites.contains(clean)) {
            customWebsites.add(0, clean)
            saveSettings()
        }
    }

    fun removeCustomWebsite(url: String) {
        val clean = url.trim().removePrefix("https://").removePrefix("http://")
        // An entry is removed when it equals, ignoring case, either the scheme-stripped form or
        // the raw trimmed input, so it goes whichever way it was stored.
        customWebsites.removeAll { it.equals(clean, true) || it.equals(url.trim(), true) }
        saveSettings()
    }

    // User custom servers management
    fun addUserCustomServer(domain: String) {
        // Same normalization as custom websites, but new servers are appended at the end instead
        // of the front.
        val clean = domain.trim().removePrefix("https://").removePrefix("http://").removePrefix("").trimEnd(*charArrayOf())
        if (clean.isNotBlank() && !userCustomServers.contains(clean)) {
            userCustomServers.add(clean)
            saveSettings()
        }
    }

    fun removeUserCustomServer(domain: String) {
        val clean = domain.trim().removePrefix("https://").removePrefix("http://").removePrefix("").trimEnd(*charArrayOf())
        // Removal uses case-insensitive equality, against both the stripped input and the raw
        // trimmed input.
        userCustomServers.removeAll { it.equals(clean, true) || it.equals(domain.trim(), true) }
        saveSettings()
    }

    // Dedicated Payment Gate Status Preferences (weekly refresh)
    private var paymentGatePrefs: android.content.SharedPreferences? = null

    /**
     * Only ever "working" or "closed", and starts as "closed" until the cache or a fetch says
     * otherwise.
     */
    var paymentStatus by mutableStateOf("closed")

    /**
     * Opens the file only once; later calls do nothing. The application context keeps this
     * singleton from holding on to an Activity. The cached status is read straight away so the UI
     * shows it before any fetch.
     */
    fun initPaymentGatePrefs(context: android.content.Context) {
        if (paymentGatePrefs == null) {
            paymentGatePrefs = context.applicationContext.getSharedPreferences("lanrelin_payment_gate_prefs", android.content.Context.MODE_PRIVATE)
            paymentStatus = paymentGatePrefs?.getString("payment_status", "closed") ?: "closed"
        }
    }

    /**
     * Serves the cached status when the last successful check is less than a week old and no
     * refresh is forced. Otherwise it queries `ApiClient` and caches the result with the current
     * time. Any exception yields "closed" without touching the cache. If no payment-gate prefs
     * were ever opened, `lastCheckMs` stays 0, so every call goes to the network and nothing is
     * stored.
     */
    suspend fun fetchPaymentStatus(context: android.content.Context? = null, forceRefresh: Boolean = false): String {
        try {
            if (context != null) {
                initPaymentGatePrefs(context)
            }
            val prefs = paymentGatePrefs
            val lastCheckMs = prefs?.getLong("last_check_time", 0L) ?: 0L
            val now = System.currentTimeMillis()
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
            val oneWeekMs = 7L * 24 * 60 * 60 * 1000

            // `lastCheckMs > 0` treats a missing timestamp as never checked. For example, a check
            // 3 days ago returns the cached value, while one 8 days ago fetches again.
            if (!forceRefresh && lastCheckMs > 0 && now - lastCheckMs < oneWeekMs) {
                val cachedStatus = prefs?.getString("payment_status", "closed") ?: "closed"
                paymentStatus = cachedStatus
                return cachedStatus
            }

            val res = ApiClient.getPaymentStatus()
            // The raw response is searched as text rather than parsed. Either the
            // `"status":"working"` pair or any quoted "working" token counts as open. A null or
            // any other response resolves to "closed", and that value is then cached for the full
            // week.
            val resolved = if (res != null && (res.contains("\"status\":\"working\"") || res.contains("\"working\""))) {
                "working"
            } else {
                "closed"
            }
            android.util.Log.d("PaymentGate", "status=$res -> resolved $resolved")
            paymentStatus = resolved
            // The status and timestamp are written together and only on this path, so a call that
            // throws leaves the previous check time in place.
            prefs?.edit()
                ?.putString("payment_status", resolved)
                ?.putLong("last_check_time", now)
                ?.apply()
            return resolved
        } catch (e: Exception) {
            android.util.Log.e("PaymentGate", "error -> blocking", e)
            paymentStatus = "closed"
            return "closed"
        }
    }

    /**
     * `prefs` must be assigned before `loadSettings`, whose whole body is skipped while `prefs` is
     * null.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("user_data_settings", Context.MODE_PRIVATE)
        initPaymentGatePrefs(context)
        loadSettings()
    }

    /**
     * Each JSON key is parsed in its own try block, and most collections are cleared only after
     * their value parses. A missing or corrupt key therefore leaves that collection as it was, and
     * never stops the keys after it from loading. Scalar profile fields use their current
     * in-memory value as the default when a key is absent.
     */
    private fun loadSettings() {
        prefs?.let { p ->
            notifyNewMovies = p.getBoolean("notify_new_movies", true)
            notifyNewTvShows = p.getBoolean("notify_new_tv", true)
            notifyNewAnime = p.getBoolean("notify_new_anime", true)
            notifyLikes = p.getBoolean("notify_likes", true)
            notifyReplies = p.getBoolean("notify_replies", true)
            notifyMentions = p.getBoolean("notify_mentions", true)
            customAccentColor = p.getString("custom_accent_color", null)
            soundEnabled = p.getBoolean("sound_enabled", false)

            // ── Browser Enhancement States ──
            p.getString("custom_websites_json", null)?.let {
                try {
                    val parsed: List<String> = gson.fromJson(it, object : TypeToken<List<String>>() {}.type)
                    customWebsites.clear()
                    customWebsites.addAll(parsed)
                } catch (_: Exception) {}
            }
            // This also catches a stored empty list, so removing every site brings the defaults
            // back on the next load.
            if (customWebsites.isEmpty()) {
                customWebsites.addAll(defaultPopularWebsites)
            }

            p.getString("user_custom_servers_json", null)?.let {
                try {
                    val parsed: List<String> = gson.fromJson(it, object : TypeToken<List<String>>() {}.type)
                    userCustomServers.clear()
                    userCustomServers.addAll(parsed)
                } catch (_: Exception) {}
            }

            p.getString("pinned_websites_json", null)?.let {
                try {
                    val parsed: List<String> = gson.fromJson(it, object : TypeToken<List<String>>() {}.type)
                    pinnedWebsites.clear()
                    pinnedWebsites.addAll(parsed)
                } catch (_: Exception) {}
            }
            p.getString("bookmarked_websites_json", null)?.let {
                try {
                    val parsed: List<BookmarkItem> = gson.fromJson(it, object : TypeToken<List<BookmarkItem>>() {}.type)
                    bookmarkedWebsites.clear()
                    bookmarkedWebsites.addAll(parsed)
                } catch (_: Exception) {}
            }
            p.getString("whitelisted_ad_urls_json", null)?.let {
                try {
                    val parsed: List<String> = gson.fromJson(it, object : TypeToken<List<String>>() {}.type)
                    whitelistedAdUrls.clear()
                    whitelistedAdUrls.addAll(parsed)
                } catch (_: Exception) {}
            }
            p.getString("website_visit_counts_json", null)?.let {
                try {
                    val parsed: Map<String, Int> = gson.fromJson(it, object : TypeToken<Map<String, Int>>() {}.type)
                    websiteVisitCounts.clear()
                    websiteVisitCounts.putAll(parsed)
                } catch (_: Exception) {}
            }
            p.getString("website_last_visited_json", null)?.let {
                try {
                    val parsed: Map<String, Long> = gson.fromJson(it, object : TypeToken<Map<String, Long>>() {}.type)
                    websiteLastVisited.clear()
                    websiteLastVisited.putAll(parsed)
                } catch (_: Exception) {}
            }

            p.getString("recent_web_searches_json", null)?.let {
                try {
                    val parsed: List<String> = gson.fromJson(it, object : TypeToken<List<String>>() {}.type)
                    recentWebSearches.clear()
                    recentWebSearches.addAll(parsed)
                } catch (_: Exception) {}
            }

            p.getString("saved_passwords_json", null)?.let {
                try {
                    val parsed: List<SavedPassword> = gson.fromJson(it, object : TypeToken<List<SavedPassword>>() {}.type)
                    savedPasswords.clear()
                    savedPasswords.addAll(parsed)
                } catch (_: Exception) {}
            }

            p.getString("notified_playable_downloads_json", null)?.let {
                try {
                    val parsed: List<String> = gson.fromJson(it, object : TypeToken<List<String>>() {}.type)
                    notifiedPlayableDownloadIds.clear()
                    notifiedPlayableDownloadIds.addAll(parsed)
                } catch (_: Exception) {}
            }

            soundEnabled = p.getBoolean("sound_enabled", false)

            // ── Cached Lists ──
            p.getString("cached_watchlist", null)?.let { json ->
                try {
                    val list: List<WatchlistItem> = gson.fromJson(json, object : TypeToken<List<WatchlistItem>>() {}.type)
                    watchlist.clear()
                    watchlist.addAll(list)
                } catch (_: Exception) {}
            }
            p.getString("cached_history", null)?.let { json ->
                try {
                    val list: List<HistoryItem> = gson.fromJson(json, object : TypeToken<List<HistoryItem>>() {}.type)
                    history.clear()
                    history.addAll(list)
                } catch (_: Exception) {}
            }

            // ── Guest Mode Local Data (offline logged-out data) ──
            p.getString("guest_watchlist", null)?.let { json ->
                try {
                    val listType = object : TypeToken<List<WatchlistItem>>() {}.type
                    // In the guest blocks the list is cleared before parsing, so a corrupt stored
                    // value leaves it empty rather than unchanged.
                    localWatchlist.clear()
                    val list: List<WatchlistItem> = gson.fromJson(json, listType)
                    localWatchlist.addAll(list)
                } catch (_: Exception) {}
            }
            p.getString("guest_short_dramas", null)?.let { json ->
                try {
                    val listType = object : TypeToken<List<String>>() {}.type
                    localShortDramaFavorites.clear()
                    val list: List<String> = gson.fromJson(json, listType)
                    localShortDramaFavorites.addAll(list)
                } catch (_: Exception) {}
            }
            p.getString("guest_tv_favorites", null)?.let { json ->
                try {
                    val listType = object : TypeToken<List<String>>() {}.type
                    localTvFavorites.clear()
                    val list: List<String> = gson.fromJson(json, listType)
                    localTvFavorites.addAll(list)
                } catch (_: Exception) {}
            }

            p.getString("custom_folders_json", null)?.let { json ->
                try {
                    val list: List<String> = gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
                    customFolders.clear()
                    customFolders.addAll(list)
                } catch (_: Exception) {}
            }
            p.getString("folder_assignments_json", null)?.let { json ->
                try {
                    val map: Map<String, String> = gson.fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
                    folderAssignments.clear()
                    folderAssignments.putAll(map)
                } catch (_: Exception) {}
            }
            // Null when the key is absent, meaning no default folder.
            defaultFolder = p.getString("default_folder", null)
            verificationColor = p.getString("verification_color", "")
            isPremium = p.getBoolean("is_premium", false)
            isAdmin = p.getBoolean("is_admin", false)
            subscriptionExpiresAt = p.getString("subscription_expires_at", "") ?: ""

            // ── Restore saved user profile & social state ──
            isLoggedIn = p.getBoolean("saved_is_logged_in", isLoggedIn)
            // As with `isLoggedIn`, the in-memory value is the fallback, so on a first run the
            // initial values stand.
            userId = p.getInt("saved_user_id", userId)
            // A null result can only come from the stored value, since the fallback is non-null;
            // the elvis keeps these fields non-null.
            username = p.getString("saved_username", username) ?: ""
            displayName = p.getString("saved_display_name", displayName) ?: ""
            email = p.getString("saved_email", email) ?: ""
            avatarUrl = p.getString("saved_avatar_url", avatarUrl)
            kidsAvatarUrl = p.getString("saved_kids_avatar_url", kidsAvatarUrl)
            isKid = p.getBoolean("saved_is_kid", isKid)
            hasKidsPin = p.getBoolean("saved_has_kids_pin", hasKidsPin)
            p.getString("saved_badges_json", null)?.let { json ->
                try {
                    val list: List<Badge> = gson.fromJson(json, object : TypeToken<List<Badge>>() {}.type)
                    badges.clear()
                    badges.addAll(list)
                } catch (_: Exception) {}
            }

            pinBottomNav = p.getBoolean("pin_bottom_nav", false)
            showContentTitles = p.getBoolean("show_content_titles", false)
            
            p.getString("nav_tab_order_json", null)?.let { json ->
                try {
                    val list: List<String> = gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
                    // A stored order is accepted only when it has exactly five entries, the size
                    // of the default tab list. Anything else keeps the defaults.
                    if (list.size == 5) {
                        navTabOrder.clear()
                        navTabOrder.addAll(list)
                    }
                } catch (_: Exception) {}
            }

            p.getString("selected_icons_json", null)?.let { json ->
                try {
                    val map: Map<String, Int> = gson.fromJson(json, object : TypeToken<Map<String, Int>>() {}.type)
                    selectedIcons.clear()
                    selectedIcons.putAll(map)
                } catch (_: Exception) {}
            }
            
            // Runs last. It may rewrite the visited-brand keys when the stored date is not today.
            loadVisitedBrandsState()
        }
    }

    /**
     * Read from and written to preferences directly on every access. It is not snapshot state, so
     * Compose does not observe it, and `saveSettings` and `loadSettings` never touch it. Assigning
     * null removes the key. Reads before `init` return null.
     */
    var lastOpenedScreen: String?
        get() = prefs?.getString("last_opened_screen", null)
        set(value) {
            prefs?.edit()?.putString("last_opened_screen", value)?.apply()
        }

    /**
     * Rewrites every mirrored key on each call, whatever changed. Collections are copied with
     * `toList` or `toMap` before Gson walks them. Keys written elsewhere, such as custom episodes,
     * seasons, visited brands and the last screen, are left as they are.
     */
    fun saveSettings() {
        prefs?.edit()?.apply {
            putBoolean("notify_new_movies", notifyNewMovies)
            putBoolean("notify_new_tv", notifyNewTvShows)
            putBoolean("notify_new_anime", notifyNewAnime)
            putBoolean("notify_likes", notifyLikes)
            putBoolean("notify_replies", notifyReplies)
            putBoolean("notify_mentions", notifyMentions)
            putString("custom_accent_color", customAccentColor)
            putBoolean("sound_enabled", soundEnabled)

            putString("custom_websites_json", gson.toJson(customWebsites.toList()))
            putString("user_custom_servers_json", gson.toJson(userCustomServers.toList()))
            putString("pinned_websites_json", gson.toJson(pinnedWebsites.toList()))
            putString("bookmarked_websites_json", gson.toJson(bookmarkedWebsites.toList()))
            putString("whitelisted_ad_urls_json", gson.toJson(whitelistedAdUrls.toList()))
            putString("website_visit_counts_json", gson.toJson(websiteVisitCounts.toMap()))
            putString("website_last_visited_json", gson.toJson(websiteLastVisited.toMap()))
            putString("recent_web_searches_json", gson.toJson(recentWebSearches.toList()))
            putString("saved_passwords_json", gson.toJson(savedPasswords.toList()))
            putString("notified_playable_downloads_json", gson.toJson(notifiedPlayableDownloadIds.toList()))

            // ── Cached Lists ──
            putString("cached_watchlist", gson.toJson(watchlist.toList()))
            putString("cached_history", gson.toJson(history.toList()))
            putString("guest_watchlist", gson.toJson(localWatchlist.toList()))
            putString("guest_short_dramas", gson.toJson(localShortDramaFavorites.toList()))
            putString("guest_tv_favorites", gson.toJson(localTvFavorites.toList()))

            // ── Folder Manager States ──
            putString("custom_folders_json", gson.toJson(customFolders.toList()))
            putString("folder_assignments_json", gson.toJson(folderAssignments.toMap()))
            putString("default_folder", defaultFolder)
            putString("verification_color", verificationColor)
            putBoolean("is_premium", isPremium)
            putBoolean("is_admin", isAdmin)
            putString("subscription_expires_at", subscriptionExpiresAt)
            
            // ── Saved user profile & social state ──
            putBoolean("saved_is_logged_in", isLoggedIn)
            putInt("saved_user_id", userId)
            putString("saved_username", username)
            putString("saved_display_name", displayName)
            putString("saved_email", email)
            putString("saved_avatar_url", avatarUrl)
            putString("saved_kids_avatar_url", kidsAvatarUrl)
            putBoolean("saved_is_kid", isKid)
            putBoolean("saved_has_kids_pin", hasKidsPin)
            putString("saved_badges_json", gson.toJson(badges.toList()))

            putBoolean("pin_bottom_nav", pinBottomNav)
            putBoolean("show_content_titles", showContentTitles)
            putString("nav_tab_order_json", gson.toJson(navTabOrder.toList()))
            putString("selected_icons_json", gson.toJson(selectedIcons.toMap()))

            // Inside the block, this no-argument `apply` is the Editor's own commit, not the scope
            // function; without it none of the puts above would be stored.
            apply()
        }
    }

    /**
     * Resets the session profile and the server-backed lists in memory only. Nothing is persisted
     * here, so the stored profile still holds the old values until the next `saveSettings`. Kids
     * avatar, kid flags, premium fields, guest lists and browser data are left untouched.
     */
    fun clear() {
        isLoggedIn = false
        userId = -1
        displayName = ""
        username = ""
        email = ""
        avatarUrl = null

        isAdmin = false
        watchlist.clear()
        history.clear()
        notifications.clear()
        unreadNotificationCount = 0
        likedCommentIds.clear()
        badges.clear()
    }

    suspend fun loadAllUserData() {
        // The three loaders run one after another, and each catches its own errors, so a failure
        // in one still lets the next run.
        if (!isLoggedIn) return
        loadWatchlist()
        loadHistory()
        loadNotifications()
    }

    suspend fun loadWatchlist() {
        // A null response leaves the list unchanged. Parsing happens before clearing, so a
        // malformed body keeps the previous list. Null elements are dropped, then the result is
        // cached through `saveSettings`.
        try {
            val json = ApiClient.getWatchlist()
            json?.let {
                val nullableList: List<WatchlistItem?> = gson.fromJson(it, object : TypeToken<List<WatchlistItem?>>() {}.type)
                watchlist.clear()
                watchlist.addAll(nullableList.filterNotNull())
                saveSettings()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun loadHistory() {
        // Same flow as `loadWatchlist`, for history under "cached_history".
        try {
            val json = ApiClient.getHistory()
            json?.let {
                val nullableList: List<HistoryItem?> = gson.fromJson(it, object : TypeToken<List<HistoryItem?>>() {}.type)
                history.clear()
                history.addAll(nullableList.filterNotNull())
                saveSettings()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun loadNotifications() {
        try {
            val json = ApiClient.getNotifications()
            json?.let {
                val nullableList: List<NotificationItem?> = gson.fromJson(it, object : TypeToken<List<NotificationItem?>>() {}.type)
                // Duplicate ids keep their first occurrence: ids [1, 2, 1] become [1, 2]. The
                // unread count is then taken from the de-duplicated list, so duplicates are not
                // counted twice.
                val cleanList = nullableList.filterNotNull().distinctBy { it.id }
                notifications.clear()
                notifications.addAll(cleanList)
                unreadNotificationCount = cleanList.count { n -> n.read_flag == 0 }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The item is removed locally first so the UI updates at once. The server delete then runs on
     * a new IO scope that no lifecycle owns, and its result is ignored, so a failed delete is not
     * rolled back and the item can return on the next `loadNotifications`.
     */
    fun hideOrDeleteNotification(id: Int) {
        notifications.removeAll { it.id == id }
        unreadNotificationCount = notifications.count { it.read_flag == 0 }
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            ApiClient.deleteNotification(id = id)
        }
    }

    /**
     * Same local-first pattern as `hideOrDeleteNotification`, with a single server call that
     * clears everything.
     */
    fun clearAllNotifications() {
        notifications.clear()
        unreadNotificationCount = 0
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            ApiClient.deleteNotification(clearAll = true)
        }
    }

    fun isKidsFriendly(
        genreIds: List<Int>?,
        genres: List<String>?,
        certification: String? = null,
        isJapanese: Boolean = false
    ): Boolean {
        // Outside kids mode everything passes. In kids mode, a title passes only when its genre
        // ids contain 16 or a genre name equals "Animation" ignoring case. Null lists count as no
        // match.
        if (!isKidsMode) return true
        val hasAnimation = genreIds?.contains(16) == true ||
                genres?.any { it.equals("Animation", true) } == true
        return hasAnimation
    }

    /**
     * Persisted as "custom_folders_json". `folderAssignments` below, a string-to-folder-name map,
     * is persisted alongside it.
     */
    var customFolders = mutableStateListOf<String>()
    var folderAssignments = mutableStateMapOf<String, String>()
    var defaultFolder by mutableStateOf<String?>(null)
    /**
     * Starts as an empty string rather than null, and is restored with the same empty default.
     */
    var verificationColor by mutableStateOf<String?>("")

    // Custom Episode & Season Support
    fun getCustomEpisodes(tvId: Long, seasonNumber: Int): List<TmdbEpisode> {
        // Each show and season has its own key, "custom_episodes_<tvId>_<season>". A missing key,
        // a corrupt value or uninitialized prefs all give an empty list.
        val prefs = prefs ?: return emptyList()
        val json = prefs.getString("custom_episodes_${tvId}_$seasonNumber", null) ?: return emptyList()
        return try {
            gson.fromJson(json, Array<TmdbEpisode>::class.java).toList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The next number is one past the highest across both the supplied and the stored custom
     * episodes. For example, supplied episodes 1 to 10 plus stored custom [11] gives 12. Only the
     * custom list is written back. If prefs are not initialized, the episode is still returned but
     * not stored.
     */
    fun addMissingEpisode(tvId: Long, seasonNumber: Int, currentEpisodes: List<TmdbEpisode>): TmdbEpisode {
        val customList = getCustomEpisodes(tvId, seasonNumber).toMutableList()
        val allEpisodes = currentEpisodes + customList
        val maxEp = allEpisodes.mapNotNull { it.episodeNumber }.maxOrNull() ?: 0
        val nextEp = maxEp + 1
        val newEp = TmdbEpisode(
            episodeNumber = nextEp,
            name = "Episode $nextEp",
            overview = "User added episode",
            still_path = null
        )
        customList.add(newEp)
        prefs?.edit()?.putString("custom_episodes_${tvId}_$seasonNumber", gson.toJson(customList))?.apply()
        return newEp
    }

    /**
     * Stores extra season numbers per show under "custom_seasons_<tvId>". A missing key, a corrupt
     * value or no prefs gives an empty list.
     */
    fun getCustomSeasons(tvId: Long): List<Int> {
        val prefs = prefs ?: return emptyList()
        val json = prefs.getString("custom_seasons_$tvId", null) ?: return emptyList()
        return try {
            gson.fromJson(json, Array<Int>::class.java).toList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The next season is one past the larger of the known season count and any stored custom
     * season. For example, a count of 3 with custom [4] gives 5. It then makes sure the new season
     * has an episode 1, by passing an empty list so numbering starts at 0 + 1.
     */
    fun addMissingSeason(tvId: Long, currentSeasonsCount: Int): Int {
        val customList = getCustomSeasons(tvId).toMutableList()
        val maxSeason = (customList + currentSeasonsCount).maxOrNull() ?: 0
        val nextSeason = maxSeason + 1
        if (!customList.contains(nextSeason)) {
            customList.add(nextSeason)
            prefs?.edit()?.putString("custom_seasons_$tvId", gson.toJson(customList))?.apply()
        }
        // Also add episode 1 to new season by default if none exists
        val episodes = getCustomEpisodes(tvId, nextSeason)
        if (episodes.isEmpty()) {
            addMissingEpisode(tvId, nextSeason, emptyList())
        }
        return nextSeason
    }

    // ─── Menu Customizations ─────────────────────────────────────────────────────
    var navTabOrder = mutableStateListOf<String>("Home", "Clips", "Live TV", "Shorts", "Settings")
    /**
     * One icon index per tab name, each defaulting to 0, for the same five names as `navTabOrder`
     * above.
     */
    var selectedIcons = mutableStateMapOf<String, Int>(
        "Home" to 0,
        "Clips" to 0,
        "Live TV" to 0,
        "Shorts" to 0,
        "Settings" to 0
    )
    /**
     * Null means no custom accent. It is persisted as "custom_accent_color" and reset by
     * `eraseAllData`.
     */
    var customAccentColor by mutableStateOf<String?>(null)

    // ─── Daily Brand Visit Tracker ───────────────────────────────────────────────
    val visitedBrandIdsToday = mutableStateListOf<String>()
    /**
     * The "yyyy-MM-dd" date, in the device time zone, that `visitedBrandIdsToday` belongs to.
     * Whenever it differs from today, the set is stale and is cleared.
     */
    private var lastVisitedBrandsDate = ""

    /**
     * A read can roll the day over: when the remembered date is not today, the list is cleared and
     * the new date saved before checking, so a brand visited yesterday reports false.
     */
    fun isBrandVisitedToday(brandId: String): Boolean {
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        if (lastVisitedBrandsDate != today) {
            visitedBrandIdsToday.clear()
            lastVisitedBrandsDate = today
            saveVisitedBrandsState()
        }
        return visitedBrandIdsToday.contains(brandId)
    }

    /**
     * Rolls the day over the same way, then adds the brand once. The save happens only when an id
     * is added, and it also stores the new date.
     */
    fun markBrandVisitedToday(brandId: String) {
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        if (lastVisitedBrandsDate != today) {
            visitedBrandIdsToday.clear()
            lastVisitedBrandsDate = today
        }
        if (!visitedBrandIdsToday.contains(brandId)) {
            visitedBrandIdsToday.add(brandId)
            saveVisitedBrandsState()
        }
    }

    /**
     * Restores the ids only when the stored date equals today. Otherwise it starts an empty list
     * for today and persists that immediately. A corrupt value also leaves the list empty.
     */
    fun loadVisitedBrandsState() {
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        val pr = prefs
        val savedDate = pr?.getString("visited_brands_date", "") ?: ""
        if (savedDate == today) {
            lastVisitedBrandsDate = today
            val json = pr?.getString("visited_brands_ids", "[]") ?: "[]"
            try {
                val arrayType = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
                val loaded: List<String> = gson.fromJson(json, arrayType) ?: emptyList()
                visitedBrandIdsToday.clear()
                visitedBrandIdsToday.addAll(loaded)
            } catch (_: Exception) {
                visitedBrandIdsToday.clear()
            }
        } else {
            visitedBrandIdsToday.clear()
            lastVisitedBrandsDate = today
            saveVisitedBrandsState()
        }
    }

    /**
     * The date and the ids are written in one edit so they always describe the same day.
     */
    private fun saveVisitedBrandsState() {
        prefs?.edit()
            ?.putString("visited_brands_date", lastVisitedBrandsDate)
            ?.putString("visited_brands_ids", gson.toJson(visitedBrandIdsToday.toList()))
            ?.apply()
    }

    /**
     * Both layout flags start false and are persisted by `saveSettings`.
     */
    var pinBottomNav by mutableStateOf(false)
    var showContentTitles by mutableStateOf(false)

    // ─── Notification Preferences ──────────────────────────────────────────────
    var notifyNewMovies by mutableStateOf(true)
    /**
     * All six notification toggles default to true both here and in `loadSettings`, so a missing
     * key means enabled.
     */
    var notifyNewTvShows by mutableStateOf(true)
    var notifyNewAnime by mutableStateOf(true)
    var notifyLikes by mutableStateOf(true)
    var notifyReplies by mutableStateOf(true)
    var notifyMentions by mutableStateOf(true)

    /**
     * By default this clears search history, visit stats and the ad whitelist but keeps saved
     * passwords. Bookmarks, pinned sites and custom sites are never touched here. A single save
     * runs at the end, whichever flags are set.
     */
    fun clearBrowsingData(
        clearHistory: Boolean = true,
        clearWhitelisted: Boolean = true,
        clearPasswords: Boolean = false
    ) {
        if (clearHistory) {
            recentWebSearches.clear()
            websiteLastVisited.clear()
            websiteVisitCounts.clear()
        }
        if (clearWhitelisted) {
            whitelistedAdUrls.clear()
        }
        if (clearPasswords) {
            savedPasswords.clear()
        }
        saveSettings()
    }

}
