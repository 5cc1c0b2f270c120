/*
 * Confirms an email with the code sent to it, then moves to the login screen. Verify and Resend
 * pass the same isLoading and error holders to runAuthRequest, and the form reads both. A
 * successful resend only swaps the info line.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.launch

@Composable
fun VerificationScreen(viewModel: MainViewModel, email: String) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf("We sent a code to $email") }

    AuthForm("Verify Email", isLoading.value, error.value) {
        Text(info.value)
        AuthField(code, "Verification code")
        Button(
            onClick = {
                if (code.value.isBlank()) error.value = "Please enter the code"
                else scope.launch {
                    // The code is trimmed before it is sent, so spaces around it do not reach the
                    // server. A blank entry stops one step earlier with an error and no request.
                    runAuthRequest(isLoading, error, { ApiClient.verifyEmail(mapOf("email" to email, "code" to code.value.trim())) }) {
                        viewModel.navigateTo(Screen.Login)
                    }
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Verify") }
        // A successful resend rewrites only the info text, and the code already entered stays in
        // its field.
        TextButton(onClick = {
            scope.launch { runAuthRequest(isLoading, error, { ApiClient.resendCode(email) }) { info.value = "A new code was sent to $email" } }
        }) { Text("Resend code") }
    }
}
