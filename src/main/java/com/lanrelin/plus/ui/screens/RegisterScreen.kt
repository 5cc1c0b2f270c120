/*
 * Holds the registration form and the shared helper that sends one account request and routes its
 * JSON reply. The form checks its fields locally, then hands runAuthRequest the register call and
 * a success step that opens email verification. The helper owns the loading flag and the error
 * text the form shows.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.openVerification
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun RegisterScreen(viewModel: MainViewModel, initialEmail: String?) {
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    // Starts with the email passed in, or empty when it is null.
    val email = remember { mutableStateOf(initialEmail.orEmpty()) }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    AuthForm("Create Account", isLoading.value, error.value) {
        AuthField(username, "Username")
        AuthField(displayName, "Display name")
        AuthField(email, "Email")
        AuthField(password, "Password", secret = true)
        Button(
            onClick = {
                if (listOf(username, email, password).any { it.value.isBlank() }) {
                    error.value = "Please fill in all fields"
                } else scope.launch {
                    // Username, email and password must be non-blank. A blank display name falls
                    // back to the trimmed username, so " ana " gives "ana". The password is sent
                    // as typed, without trimming.
                    val params = mapOf(
                        "username" to username.value.trim(), "display_name" to displayName.value.trim().ifBlank { username.value.trim() },
                        "email" to email.value.trim(), "password" to password.value
                    )
                    // Verification opens with the same trimmed email that was sent.
                    runAuthRequest(isLoading, error, { ApiClient.register(params) }) { viewModel.openVerification(email.value.trim()) }
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Register") }
        TextButton(onClick = { viewModel.goBack() }) { Text("I already have an account") }
    }
}

// Runs one account request: a reply with "success": true goes on, anything else shows its error.
internal suspend fun runAuthRequest(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    call: suspend () -> String?,
    onSuccess: (JSONObject) -> Unit
) {
    // Loading ends as soon as the call returns, before the reply is parsed.
    isLoading.value = true
    error.value = null
    val response = call()
    isLoading.value = false
    // A null reply and text that is not a JSON object both become null here and show Network
    // error.
    val json = response?.let { runCatching { JSONObject(it) }.getOrNull() }
    when {
        json == null -> error.value = "Network error"
        // A missing success key counts as false. A failed reply shows error, then message if error
        // is blank, then Request failed. For example, a reply with only message "Taken" shows
        // Taken.
        json.optBoolean("success", false) -> onSuccess(json)
        else -> error.value = json.optString("error").ifBlank { json.optString("message", "Request failed") }
    }
}
