package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.ui.auth.GoogleLoginAction
import com.lanrelin.plus.ui.auth.LoginAction
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.onLoginSuccess
import com.lanrelin.plus.viewmodel.openCheckoutAfterLogin
import com.lanrelin.plus.viewmodel.openForgotPassword
import com.lanrelin.plus.viewmodel.openRegister
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sessionManager = remember { SessionManager(context) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val onLoginSuccess = { viewModel.onLoginSuccess(); viewModel.openCheckoutAfterLogin(context) }

    AuthForm("Log In", isLoading.value, errorMessage.value) {
        AuthField(email, "Email or username")
        AuthField(password, "Password", secret = true)
        Button(
            onClick = {
                if (email.value.isBlank() || password.value.isBlank()) {
                    errorMessage.value = "Please enter your email and password"
                } else {
                    scope.launch { LoginAction(context, sessionManager, onLoginSuccess, isLoading, errorMessage, email, password)() }
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Log In") }
        OutlinedButton(
            onClick = { scope.launch { GoogleLoginAction(context, sessionManager, onLoginSuccess, isLoading, errorMessage)() } },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Continue with Google") }
        TextButton(onClick = { viewModel.openForgotPassword() }) { Text("Forgot password?") }
        TextButton(onClick = { viewModel.openRegister() }) { Text("Create an account") }
    }
}

// The frame the account forms share: a title, the fields and buttons, a spinner and the error.
@Composable
internal fun AuthForm(title: String, isLoading: Boolean, error: String?, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
        content()
        if (isLoading) CircularProgressIndicator()
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
internal fun AuthField(state: MutableState<String>, label: String, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
