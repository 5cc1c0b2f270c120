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
import com.lanrelin.plus.viewmodel.openResetPassword
import kotlinx.coroutines.launch

@Composable
fun ForgotPasswordScreen(viewModel: MainViewModel) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    AuthForm("Forgot Password", isLoading.value, error.value) {
        AuthField(email, "Email")
        Button(
            onClick = {
                if (email.value.isBlank()) error.value = "Please enter your email"
                else scope.launch {
                    runAuthRequest(isLoading, error, { ApiClient.forgotPassword(email.value.trim()) }) {
                        viewModel.openResetPassword(email.value.trim())
                    }
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Send reset code") }
    }
}
