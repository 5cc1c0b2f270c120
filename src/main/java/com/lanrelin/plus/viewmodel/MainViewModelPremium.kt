package com.lanrelin.plus.viewmodel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.ui.screens.openPaymentCheckout
import kotlinx.coroutines.launch

// Checkout asked for while logged out (PremiumBadgeInfoDialog sets the flag): it opens once the login succeeds.
fun MainViewModel.openCheckoutAfterLogin(context: Context) {
    if (!SessionManager.redirectToCheckoutAfterLogin) return
    SessionManager.redirectToCheckoutAfterLogin = false
    viewModelScope.launch {
        val paymentUnavailable = mutableStateOf(false)
        openPaymentCheckout(context, paymentUnavailable)
        if (paymentUnavailable.value) Toast.makeText(context, "Payments are unavailable right now.", Toast.LENGTH_SHORT).show()
    }
}
