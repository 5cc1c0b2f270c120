/*
 * Logs in with the email and password currently held in caller-owned states, then passes the
 * server response to saveSessionAndProceed. Loading and error states are updated around the
 * request.
 */
package com.lanrelin.plus.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginAction(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val onLoginSuccess: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val email: MutableState<String>,
    private val password: MutableState<String>
) {
    suspend operator fun invoke() {
        isLoading.value = true
        // Clears an error left from an earlier attempt so only this attempt's result is shown.
        errorMessage.value = null
        val responseStr = withContext(Dispatchers.IO) {
            // The credentials are read when the IO block starts, so edits made during the request
            // do not affect it.
            ApiClient.login(email.value, password.value)
        }

        if (responseStr != null) {
            // Any failure inside saveSessionAndProceed is written to the error state through the
            // trailing lambda.
            saveSessionAndProceed(
                context = context,
                responseStr = responseStr,
                sessionManager = sessionManager,
                onLoginSuccess = onLoginSuccess
            ) { errorMessage.value = it }
        } else {
            errorMessage.value = "Network error"
        }
        isLoading.value = false
    }
}
