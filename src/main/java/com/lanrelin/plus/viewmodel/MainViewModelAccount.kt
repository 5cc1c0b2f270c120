package com.lanrelin.plus.viewmodel

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// After a login: what the guest saved goes to the account, and the app starts again at home.
fun MainViewModel.onLoginSuccess() {
    viewModelScope.launch { runCatching { syncGuestData() } }
    _uiState.update { it.copy(currentScreen = Screen.Home, backStack = emptyList(), navDirection = NavDirection.FORWARD) }
}

// Ends the session here and on this device, and shows the login screen.
fun MainViewModel.logout() {
    SessionManager(getApplication<Application>()).logout()
    UserDataStore.clear()
    ApiClient.token = null
    FeatureGate.reset()
    _uiState.update { it.copy(currentScreen = Screen.Login, backStack = emptyList(), navDirection = NavDirection.FORWARD) }
}

fun MainViewModel.openRegister(email: String? = null) = navigateTo(Screen.Register(email))
fun MainViewModel.openVerification(email: String) = navigateTo(Screen.Verification(email))
fun MainViewModel.openForgotPassword() = navigateTo(Screen.ForgotPassword)
fun MainViewModel.openResetPassword(email: String) = navigateTo(Screen.ResetPassword(email))
fun MainViewModel.openProfile() = navigateTo(Screen.Profile)
fun MainViewModel.openTvLoginScanner() = navigateTo(Screen.TvLoginScanner)
