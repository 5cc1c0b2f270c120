package com.lanrelin.plus.ui.auth

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.ui.screens.verifyAndLoadProfile
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

// Reads a login reply ({success, token, user: {id, username, display_name, email, avatar_url}} or {error}),
// keeps the session, loads the account as the start does and sends the device's push token; failures go to onError.
suspend fun saveSessionAndProceed(
    context: Context,
    responseStr: String,
    sessionManager: SessionManager,
    onLoginSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    val json = try {
        JSONObject(responseStr)
    } catch (e: Exception) {
        onError("Invalid server response")
        return
    }
    val token = json.optString("token")
    if (!json.optBoolean("success", false) || token.isBlank()) {
        onError(json.optString("error").ifBlank { json.optString("message").ifBlank { "Login failed" } })
        return
    }
    val user = json.optJSONObject("user") ?: JSONObject()
    fun field(key: String) = user.optString(key).takeIf { it.isNotBlank() && it != "null" }
    val username = field("username") ?: ""
    val displayName = field("display_name") ?: username
    val email = field("email")
    val avatarUrl = field("avatar_url")
    val userId = user.optInt("id", -1)

    sessionManager.saveSession(token, userId, displayName, avatarUrl, email)
    ApiClient.token = token
    UserDataStore.isLoggedIn = true
    UserDataStore.userId = userId
    UserDataStore.username = username
    UserDataStore.displayName = displayName
    UserDataStore.email = email ?: ""
    UserDataStore.avatarUrl = avatarUrl
    UserDataStore.saveSettings()

    FeatureGate.refresh(context, token)
    verifyAndLoadProfile(sessionManager)
    UserDataStore.loadAllUserData()
    // The device's push token goes with the new session (onNewToken sends one only when Firebase renews it); without Firebase it is skipped.
    runCatching { FcmTokenUpdate(FirebaseMessaging.getInstance().token.await())() }
    onLoginSuccess()
}
