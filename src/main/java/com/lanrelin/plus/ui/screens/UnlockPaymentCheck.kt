/*
 * Checks the payment status before unlocking, then either opens checkout in the browser or shows
 * the unavailable sheet. isCheckingPaymentGate is true only while the status fetch runs.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore

suspend fun handleUnlockPaymentCheck(
    sessionManager: SessionManager,
    context: Context,
    isCheckingPaymentGate: MutableState<Boolean>,
    showPaymentUnavailableSheet: MutableState<Boolean>
) {
    isCheckingPaymentGate.value = true
    val status = UserDataStore.fetchPaymentStatus()
    isCheckingPaymentGate.value = false

    if (status == "working") {
        // The stored session token is preferred, and ApiClient's current token is used when there
        // is none.
        val token = sessionManager.getToken() ?: ApiClient.token ?: ""
        val checkoutUrl = "https://www.checkout.example/s/payment/pay.php?token=$token"
        // Custom Tabs is tried first; if launching throws, a plain ACTION_VIEW intent opens the
        // same page.
        try {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(context, Uri.parse(checkoutUrl))
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl))
            context.startActivity(intent)
        }
    } else {
        showPaymentUnavailableSheet.value = true
    }
}
