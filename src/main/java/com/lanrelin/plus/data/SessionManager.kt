/*
 * Persists the signed-in user's token, identity fields and kids-mode flag in one private
 * SharedPreferences file. saveSession writes all identity fields in a single edit, the getters
 * read them back with fallbacks, and logout wipes the whole file, kids mode included.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class SessionManager(context: Context) {

    companion object {
        const val KEY_TOKEN = "auth_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_AVATAR_URL = "avatar_url"
        const val KEY_EMAIL = "user_email"
        const val KEY_KIDS_MODE = "kids_mode"
        @Volatile
        var redirectToCheckoutAfterLogin: Boolean = false
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("lanrelin_prefs", Context.MODE_PRIVATE)

    fun saveSession(token: String, userId: Int, displayName: String, avatarUrl: String?, email: String? = null) {
        prefs.edit {
            putString(KEY_TOKEN, token)
            putInt(KEY_USER_ID, userId)
            putString(KEY_DISPLAY_NAME, displayName)
            putString(KEY_AVATAR_URL, avatarUrl)
            putString(KEY_EMAIL, email)
        }
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)
    /**
     * Returns -1 when no session was saved or after logout.
     */
    fun getUserId(): Int = prefs.getInt(KEY_USER_ID, -1)
    fun getDisplayName(): String? = prefs.getString(KEY_DISPLAY_NAME, "")
    fun getAvatarUrl(): String? = prefs.getString(KEY_AVATAR_URL, null)
    fun getEmail(): String? = prefs.getString(KEY_EMAIL, null)

    /**
     * A stored token that is empty or only whitespace counts as logged out.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrBlank()

    fun logout() {
        prefs.edit { clear() }
    }

    fun isKidsMode(): Boolean = prefs.getBoolean(KEY_KIDS_MODE, false)

    fun setKidsMode(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_KIDS_MODE, enabled) }
    }
}
