/*
 * Wraps the rewards calls of ApiClient in suspend functions that run on Dispatchers.IO and turn
 * raw response strings into Result values. Most methods follow one path: fetch the body, trim it,
 * reject a body starting with "<" as an HTML page, parse it with JSONObject, fail when an "error"
 * key is present, and otherwise map fields with opt defaults. Exceptions thrown along the way go
 * through sanitizeError before they reach callers. getState is the exception: every path it takes
 * ends in Result.success, with a default catalog used on bad input. checkin runs checkinDetailed
 * and turns its status codes back into failures.
 */
package com.lanrelin.plus.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The api parameter defaults to the ApiClient object, so another instance can be passed in through
 * the constructor.
 */
class RewardsRepository(
    private val api: ApiClient = ApiClient
) {

    suspend fun getShareLink(): Result<ShareInfo> = withContext(Dispatchers.IO) {
        try {
            // A null body fails at once with "No response", before any parsing happens.
            val raw = api.shareLink() ?: return@withContext Result.failure(Exception("No response"))
            val s = raw.trim()
            // A body starting with "<" is an HTML page rather than JSON, so it is rejected instead
            // of letting JSONObject throw on it.
            if (s.startsWith("<")) return@withContext Result.failure(Exception("Invalid server response"))
            val json = JSONObject(s)
            if (json.has("error")) return@withContext Result.failure(Exception(json.optString("error")))
            // Missing keys fall back to fixed values. An empty object gives 15 reward points, a
            // daily cap of 5, a monthly cap of 30, zero counts and balance, and empty strings for
            // link and slug.
            Result.success(
                ShareInfo(
                    link = json.optString("link"),
                    slug = json.optString("slug"),
                    rewardPoints = json.optInt("reward_points", 15),
                    todayCount = json.optInt("today_count", 0),
                    monthCount = json.optInt("month_count", 0),
                    dailyCap = json.optInt("daily_cap", 5),
                    monthlyCap = json.optInt("monthly_cap", 30),
                    balance = json.optInt("balance", 0)
                )
            )
        } catch (e: Exception) {
            Result.failure(sanitizeError(e))
        }
    }

    // Hides parser and HTML error details behind user-facing messages.
    private fun sanitizeError(e: Throwable): Exception {
        val message = e.message ?: ""
        // The matches ignore case. An org.json parse failure mentioning JSONObject, or a message
        // that carries HTML text, becomes the generic "Unable to load rewards" message.
        return if (message.contains("JSONObject", true) || 
                   message.contains("<html", true) || 
                   message.contains("<!DOCTYPE", true) || 
                   message.contains("CodingErrorAction", true) || 
                   message.contains("Syntax error", true)) {
            Exception("Unable to load rewards. Please try again.")
        } else {
            // This check is case-sensitive. A null message, or one naming an exception class such
            // as SocketTimeoutException, becomes the connect message. Any other text is passed on
            // as a new Exception, so the original type and cause are dropped.
            if (message.isBlank() || message.contains("Exception")) {
                Exception("Unable to connect to rewards server.")
            } else {
                Exception(message)
            }
        }
    }

    /**
     * Builds the rewards screen state from the server, or from a fallback with zero balance and
     * the default catalog when the server gives nothing usable.
     */
    suspend fun getState(): Result<RewardsState> = withContext(Dispatchers.IO) {
        // Used when the server sends no catalog or the request fails.
        val defaultCatalog = listOf(
            RewardCatalogItem(1, 15, 1, false),
            RewardCatalogItem(2, 98, 7, false),
            RewardCatalogItem(3, 420, 30, false)
        )
        try {
            val raw = api.rewardsState()
            // The premium flag for the fallback comes from UserDataStore.hasPremiumAccess, so a
            // failed load does not hide premium access the app already knows about.
            if (raw.isNullOrBlank() || raw.trim().startsWith("<")) {
                val fallbackState = RewardsState(0, UserDataStore.hasPremiumAccess, catalog = defaultCatalog)
                return@withContext Result.success(fallbackState)
            }
            val json = JSONObject(raw.trim())
            val catalogArr = json.optJSONArray("catalog")
            val catalog = mutableListOf<RewardCatalogItem>()
            if (catalogArr != null) {
                // getJSONObject throws if an entry is not an object. The whole method then ends in
                // the catch fallback, and no partial catalog is returned.
                for (i in 0 until catalogArr.length()) {
                    val obj = catalogArr.getJSONObject(i)
                    catalog.add(
                        RewardCatalogItem(
                            id = obj.optInt("id"),
                            pointsCost = obj.optInt("points_cost"),
                            premiumDays = obj.optInt("premium_days"),
                            affordable = obj.optBoolean("affordable", false)
                        )
                    )
                }
            }
            // An empty catalog array is treated the same as a missing one, so callers always
            // receive at least the three default items.
            if (catalog.isEmpty()) {
                catalog.addAll(defaultCatalog)
            }
            // A missing checkin object is replaced with an empty one, so the reads below return
            // their defaults instead of throwing.
            val checkin = json.optJSONObject("checkin") ?: JSONObject()
            val tasks = mutableMapOf<String, String?>()
            val tasksObj = json.optJSONObject("tasks")
            if (tasksObj != null) {
                val keys = tasksObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Every task key is kept, but blank values are stored as null, so an empty
                    // string and an absent value look the same to callers.
                    tasks[key] = tasksObj.optString(key, "").ifBlank { null }
                }
            }
            // The date inside checkin wins; the top-level last_checkin_date is read only when the
            // nested one is absent or blank.
            var lastCheckin = checkin.optString("last_checkin_date", "").ifBlank { null }
            if (lastCheckin == null) {
                lastCheckin = json.optString("last_checkin_date", "").ifBlank { null }
            }
            // Today's date comes from the device's default time zone. The startsWith check below
            // therefore also matches a timestamp whose date part equals today.
            val todayLocal = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val isCheckedInTodayLocal = (lastCheckin != null && lastCheckin.startsWith(todayLocal))
            // Either the server's checked_in_today flag or a local date match counts as checked
            // in; neither one can clear the other.
            val isCheckedInToday = checkin.optBoolean("checked_in_today", false) || isCheckedInTodayLocal
            // If the server says checked in but sends no date, today's local date is filled in, so
            // the UI never sees checked in with a null date.
            val lastCheckinDate = if (isCheckedInToday && lastCheckin == null) todayLocal else lastCheckin

            Result.success(
                RewardsState(
                    balance = json.optInt("balance", 0),
                    isPremium = json.optBoolean("is_premium", UserDataStore.hasPremiumAccess),
                    premiumUntil = json.optString("premium_until", "").ifBlank { null },
                    streakDay = checkin.optInt("streak_day", 0),
                    checkedInToday = isCheckedInToday,
                    lastCheckinDate = lastCheckinDate,
                    nextStreak = checkin.optInt("next_streak", 0),
                    nextReward = checkin.optInt("next_reward", 0),
                    tasks = tasks,
                    catalog = catalog
                )
            )
        } catch (e: Exception) {
            // A parse failure is reported as success with the fallback state, so callers cannot
            // tell a broken response from an empty account.
            val fallbackState = RewardsState(0, UserDataStore.hasPremiumAccess, catalog = defaultCatalog)
            Result.success(fallbackState)
        }
    }

    /**
     * Uses the raw call so the HTTP status code is available. 401 and 409 come back as successful
     * results carrying a statusCode and a user message.
     */
    suspend fun checkinDetailed(): Result<CheckinResult> = withContext(Dispatchers.IO) {
        try {
            val res = api.rewardsCheckinRaw()
            val httpCode = res.code
            val raw = (res.body ?: "").trim()

            // The auth and duplicate cases are handled before the body is inspected, so their
            // message does not depend on what the body contains.
            if (httpCode == 401) {
                return@withContext Result.success(CheckinResult(statusCode = 401, reward = 0, balance = 0, streakDay = 0, message = "Please log in to claim daily check-in points"))
            }
            if (httpCode == 409) {
                return@withContext Result.success(CheckinResult(statusCode = 409, reward = 0, balance = 0, streakDay = 0, message = "Already checked in today"))
            }

            if (raw.startsWith("<") || raw.startsWith("<!DOCTYPE")) {
                return@withContext Result.failure(Exception("Failed to claim. Try again."))
            }
            // A blank body becomes an empty object, so a non-2xx reply without a body still
            // reaches the generic failure below instead of throwing.
            val json = if (raw.isNotBlank()) JSONObject(raw) else JSONObject()
            // A non-2xx error whose text mentions "already" or "claimed" is treated like 409. For
            // example, a 400 with "Reward already claimed" yields statusCode 409.
            if (httpCode !in 200..299) {
                val err = json.optString("error")
                if (err.contains("already", ignoreCase = true) || err.contains("claimed", ignoreCase = true)) {
                    return@withContext Result.success(CheckinResult(statusCode = 409, reward = 0, balance = 0, streakDay = 0, message = "Already checked in today"))
                }
                return@withContext Result.failure(Exception("Failed to claim. Try again."))
            }
            // A 2xx body can still carry an error key. The same already/claimed check applies, and
            // any other error text is returned as the failure message.
            if (json.has("error")) {
                val err = json.optString("error")
                if (err.contains("already", ignoreCase = true) || err.contains("claimed", ignoreCase = true)) {
                    return@withContext Result.success(CheckinResult(statusCode = 409, reward = 0, balance = 0, streakDay = 0, message = "Already checked in today"))
                }
                return@withContext Result.failure(Exception(err.ifBlank { "Failed to claim. Try again." }))
            }
            // statusCode is set to 200 for every 2xx reply, so callers only ever see 200, 401 or
            // 409 in a successful result.
            Result.success(
                CheckinResult(
                    statusCode = 200,
                    reward = json.optInt("reward", 0),
                    balance = json.optInt("balance", 0),
                    streakDay = json.optInt("streak_day", 0),
                    message = json.optString("message").ifBlank { "Daily check-in claimed!" }
                )
            )
        } catch (e: Exception) {
            Result.failure(sanitizeError(e))
        }
    }

    /**
     * Reduces checkinDetailed to a reward-and-balance pair. The 409 and 401 results become
     * failures with their messages.
     */
    suspend fun checkin(): Result<Pair<Int, Int>> = withContext(Dispatchers.IO) {
        val detailed = checkinDetailed()
        if (detailed.isSuccess) {
            val data = detailed.getOrThrow()
            if (data.statusCode == 409) {
                Result.failure(Exception("Already checked in today"))
            } else if (data.statusCode == 401) {
                Result.failure(Exception("Please log in to claim daily check-in points"))
            } else if (data.statusCode in 200..299) {
                Result.success(data.reward to data.balance)
            } else {
                Result.failure(Exception(data.message))
            }
        } else {
            // Failures from checkinDetailed are passed through unchanged, with a generic exception
            // used only if none is attached.
            Result.failure(detailed.exceptionOrNull() ?: Exception("Failed to claim. Try again."))
        }
    }

    /**
     * On success, returns premium_until paired with the new balance. Missing keys give an empty
     * string and 0.
     */
    suspend fun redeem(catalogId: Int): Result<Pair<String, Int>> = withContext(Dispatchers.IO) {
        try {
            val raw = api.rewardsRedeem(catalogId) ?: return@withContext Result.failure(Exception("Network error"))
            val s = raw.trim()
            if (s.startsWith("<")) return@withContext Result.failure(Exception("Unable to redeem right now."))
            val json = JSONObject(s)
            if (json.has("error")) return@withContext Result.failure(Exception(json.optString("error")))
            Result.success(json.optString("premium_until") to json.optInt("balance"))
        } catch (e: Exception) {
            Result.failure(sanitizeError(e))
        }
    }

    /**
     * Returns the ssv_token, the ad_url and the minimum watch time in seconds, which defaults to
     * 15 when the server omits it.
     */
    suspend fun adStart(): Result<Triple<String, String, Int>> = withContext(Dispatchers.IO) {
        try {
            val raw = api.rewardsAdStart() ?: return@withContext Result.failure(Exception("Network error"))
            val s = raw.trim()
            if (s.startsWith("<")) return@withContext Result.failure(Exception("Network error"))
            val json = JSONObject(s)
            if (json.has("error")) return@withContext Result.failure(Exception(json.optString("error")))
            Result.success(
                Triple(
                    json.optString("ssv_token"),
                    json.optString("ad_url"),
                    json.optInt("min_watch_sec", 15)
                )
            )
        } catch (e: Exception) {
            Result.failure(sanitizeError(e))
        }
    }

    /**
     * Sends the given token and returns the new balance, which is 0 if the reply has no balance
     * key.
     */
    suspend fun adComplete(ssvToken: String): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val raw = api.rewardsAdComplete(ssvToken) ?: return@withContext Result.failure(Exception("Network error"))
            val s = raw.trim()
            if (s.startsWith("<")) return@withContext Result.failure(Exception("Network error"))
            val json = JSONObject(s)
            if (json.has("error")) return@withContext Result.failure(Exception(json.optString("error")))
            Result.success(json.optInt("balance"))
        } catch (e: Exception) {
            Result.failure(sanitizeError(e))
        }
    }

    /**
     * Sends the spend kind as given and returns the balance from the reply.
     */
    suspend fun spend(kind: String): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val raw = api.rewardsSpend(kind) ?: return@withContext Result.failure(Exception("Network error"))
            val s = raw.trim()
            if (s.startsWith("<")) return@withContext Result.failure(Exception("Network error"))
            val json = JSONObject(s)
            if (json.has("error")) return@withContext Result.failure(Exception(json.optString("error")))
            Result.success(json.optInt("balance"))
        } catch (e: Exception) {
            Result.failure(sanitizeError(e))
        }
    }

    /**
     * Missing fields default to success true and a reward of 2. The default message also names 2
     * points, even when the server's reward value differs.
     */
    suspend fun claimSponsorVisit(sponsorId: String): Result<SponsorClaimResult> = withContext(Dispatchers.IO) {
        try {
            val raw = api.claimSponsorVisit(sponsorId) ?: return@withContext Result.failure(Exception("Network error"))
            val s = raw.trim()
            if (s.startsWith("<")) {
                return@withContext Result.failure(Exception("Unable to claim sponsor visit reward."))
            }
            val json = JSONObject(s)
            if (json.has("error")) {
                return@withContext Result.failure(Exception(json.optString("error")))
            }
            Result.success(
                SponsorClaimResult(
                    success = json.optBoolean("success", true),
                    reward = json.optInt("reward", 2),
                    balance = json.optInt("balance", 0),
                    message = json.optString("message").ifBlank { "You earned 2 points for visiting the sponsor!" }
                )
            )
        } catch (e: Exception) {
            Result.failure(sanitizeError(e))
        }
    }
}
