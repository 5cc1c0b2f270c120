/*
 * Opens a comment checkout page in a Custom Tab only when the fetched payment status is exactly
 * "working"; any other status sets the flag that shows the unavailable sheet instead.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore

private suspend fun startCommentPayment(context: Context, showPaymentUnavailableSheet: MutableState<Boolean>) {
    val workingStatus = UserDataStore.fetchPaymentStatus()
    if (workingStatus != "working") {
        showPaymentUnavailableSheet.value = true
        return
    }

    // Prefers the session token, then ApiClient.token, falling back to an empty string.
    val userToken = SessionManager(context).getToken() ?: ApiClient.token ?: ""
    val checkoutUrl = "https://www.payments-host.example/s/payment/pay.php?token=$userToken"

    try {
        val customTabs = CustomTabsIntent.Builder().build()
        customTabs.launchUrl(context, Uri.parse(checkoutUrl))
    } catch (e: Exception) {}
}
