/*
 * Refreshes the signed-in user's profile from the server's token check and copies the fields into
 * UserDataStore. It also syncs the kids-mode flag into SessionManager and saves settings. Store
 * writes run on the main dispatcher. Any exception, including malformed JSON, is swallowed, so on
 * failure the store is left as it was.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Badge
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun verifyAndLoadProfile(sessionManager: SessionManager) {
    try {
        // A null response returns without touching any stored field.
        val response = ApiClient.verifyToken() ?: return
        val json = JSONObject(response)
        // The response counts if "valid" is true or a username is present; otherwise nothing is
        // updated.
        if (json.optBoolean("valid", false) || json.has("username")) {
            withContext(Dispatchers.Main) {
                // Text fields fall back to their current values when a key is absent. isAdmin,
                // isPremium and subscriptionExpiresAt instead reset to false or empty.
                UserDataStore.username = json.optString("username", UserDataStore.username)
                UserDataStore.email = json.optString("email", UserDataStore.email)
                UserDataStore.displayName = json.optString("display_name", UserDataStore.displayName)
                UserDataStore.isAdmin = json.optInt("is_admin", 0) == 1
                UserDataStore.isPremium = json.optBoolean("is_premium", false)
                // Falls back to the server value, then the stored color, then "#098999" when the
                // stored color is null.
                UserDataStore.verificationColor = json.optString("verification_color", UserDataStore.verificationColor ?: "#098999")
                UserDataStore.subscriptionExpiresAt = json.optString("subscription_expires_at", "")

                // The server's is_kid value replaces any kids mode toggled locally, every time
                // this runs.
                val isKidState = json.optBoolean("is_kid", false)
                UserDataStore.isKidsMode = isKidState
                UserDataStore.isKid = isKidState
                sessionManager.setKidsMode(isKidState)

                UserDataStore.hasKidsPin = json.optBoolean("has_kids_pin", false)
                val kidsAvatar = json.optString("kids_avatar_url")
                // optString gives "" for a missing key and the text "null" for a JSON null; both
                // map to null here.
                UserDataStore.kidsAvatarUrl = if (kidsAvatar.isNotBlank() && kidsAvatar != "null") kidsAvatar else null

                // Badges are replaced only when the array is present and parses. A missing array
                // keeps the old list, and an empty array clears it.
                json.optJSONArray("badges")?.let { badgesArr ->
                    val type = object : TypeToken<List<Badge>>() {}.type
                    val parsedBadges: List<Badge>? = Gson().fromJson(badgesArr.toString(), type)
                    if (parsedBadges != null) {
                        UserDataStore.badges.clear()
                        UserDataStore.badges.addAll(parsedBadges)
                    }
                }

                UserDataStore.saveSettings()
            }
        }
    } catch (_: Exception) {}
}
