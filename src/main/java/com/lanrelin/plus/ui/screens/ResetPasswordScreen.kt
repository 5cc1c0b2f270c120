/*
 * Lets a user enter the emailed reset code and a new password, and sends both with the email
 * passed in. The request goes through runAuthRequest, which handles the loading flag and error
 * text. A successful reply navigates to the login screen.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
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
fun ResetPasswordScreen(viewModel: MainViewModel, email: String) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    AuthForm("Reset Password", isLoading.value, error.value) {
        Text("Enter the code sent to $email")
        AuthField(code, "Reset code")
        AuthField(newPassword, "New password", secret = true)
        // Both fields must be non-blank. The code is trimmed, but the password is sent as typed.
        Button(
            onClick = {
                if (code.value.isBlank() || newPassword.value.isBlank()) error.value = "Please fill in all fields"
                else scope.launch {
                    runAuthRequest(isLoading, error, { ApiClient.resetPassword(email, code.value.trim(), newPassword.value) }) {
                        viewModel.navigateTo(Screen.Login)
                    }
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Reset password") }
    }
}
