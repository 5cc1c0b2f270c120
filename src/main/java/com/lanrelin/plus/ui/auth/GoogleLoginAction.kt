/*
 * Runs Google sign-in, exchanges the resulting ID token with the server, and hands the response to
 * saveSessionAndProceed. Progress and failures go through two Compose states owned by the caller.
 * The loading flag is reset in finally, so it clears whether the run succeeds, fails or throws.
 */
package com.lanrelin.plus.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.GoogleSignInHelper
import com.lanrelin.plus.data.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GoogleLoginAction(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val onLoginSuccess: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) {
    suspend operator fun invoke() {
        isLoading.value = true
        // Clears an error left from an earlier attempt before this one starts.
        errorMessage.value = null
        try {
            val idToken = GoogleSignInHelper.signIn(context)
            // A null token ends the run with no error message; only the loading flag is reset.
            if (idToken != null) {
                val responseStr = withContext(Dispatchers.IO) {
                    ApiClient.googleLogin(idToken)
                }
                if (responseStr != null) {
                    // Any failure inside saveSessionAndProceed comes back through the trailing
                    // lambda into the same error state.
                    saveSessionAndProceed(
                        context = context,
                        responseStr = responseStr,
                        sessionManager = sessionManager,
                        onLoginSuccess = onLoginSuccess
                    ) { errorMessage.value = it }
                } else {
                    errorMessage.value = "Google login server error"
                }
            }
        } catch (e: Exception) {
            errorMessage.value = "Google Sign-In Exception: ${e.message}"
        } finally {
            isLoading.value = false
        }
    }
}
