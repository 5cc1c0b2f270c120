/*
 * Stores Gson-serialized values in a private SharedPreferences file. Each value is saved under a
 * "data_" key, paired with a "time_" key holding its write time, so get can test it against a
 * five-minute window. The same file also holds the matches-bar dismissal flag and the set of
 * reminded match ids, so clear wipes those as well.
 */
package com.lanrelin.plus.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class FootballCache(context: Context) {
    val prefs: SharedPreferences =
        context.getSharedPreferences("football_cache_prefs", Context.MODE_PRIVATE)

    val gson = Gson()

    // Cache expires after 5 minutes (300,000 ms)
    val cacheDurationMs = 5 * 60 * 1000L

    fun <T> put(key: String, data: T) {
        val json = gson.toJson(data)
        prefs.edit()
            .putString("data_$key", json)
            .putLong("time_$key", System.currentTimeMillis())
            .apply()
    }

    // ignoreExpiration: when true returns cached data even if stale
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, type: Type, ignoreExpiration: Boolean = true): T? {
        val cachedTime = prefs.getLong("time_$key", 0L)
        // The test is a strict greater-than, so a value saved at 1,000 ms and read at 301,000 ms
        // is still fresh, and one read at 301,001 ms is expired; a missing timestamp reads as 0,
        // so it always counts as expired.
        val isExpired = System.currentTimeMillis() - cachedTime > cacheDurationMs

        // The default is true, so expiry is enforced only when a caller passes false.
        if (!ignoreExpiration && isExpired) return null

        val json = prefs.getString("data_$key", null) ?: return null

        return try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    // --- Matches-bar preferences ---

    var isMatchesBarDismissed: Boolean
        get() = prefs.getBoolean("matches_bar_dismissed", false)
        set(value) = prefs.edit().putBoolean("matches_bar_dismissed", value).apply()

    /** Stored set of match ids; empty when missing or unreadable. */
    val remindedMatchIds: Set<String>
        get() {
            val json = prefs.getString("reminded_match_ids", null) ?: return emptySet()
            return try {
                val type = object : TypeToken<Set<String>>() {}.type
                gson.fromJson(json, type) ?: emptySet()
            } catch (e: Exception) { emptySet() }
        }

    /**
     * This replaces the whole stored set; it does not merge with what is already saved.
     */
    fun saveRemindedMatchIds(ids: Set<String>) {
        val json = gson.toJson(ids)
        prefs.edit().putString("reminded_match_ids", json).apply()
    }
}
