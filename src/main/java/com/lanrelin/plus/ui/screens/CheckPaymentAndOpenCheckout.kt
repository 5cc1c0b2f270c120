/*
 * Reads the payment status and, only when it equals "working", opens the checkout page in a Custom
 * Tab with the session token as a query parameter; any other status instead sets the flag that
 * shows the payment-unavailable sheet.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore

private suspend fun checkPaymentAndOpenCheckout(
    context: Context,
    showPaymentUnavailableSheet: MutableState<Boolean>
) {
    val status = UserDataStore.fetchPaymentStatus()

    if (status == "working") {
        // The token comes from SessionManager first, then from ApiClient.token, and otherwise is
        // an empty string, so a URL is always built.
        val token = SessionManager(context).getToken()
            ?: ApiClient.token
            ?: ""

        val checkoutUrl = "https://www.payments.example/s/payment/pay.php?token=$token"

        try {
            val customTabsIntent = CustomTabsIntent.Builder().build()

            customTabsIntent.launchUrl(
                context,
                Uri.parse(checkoutUrl)
            )
        } catch (e: Exception) {
        }
    } else {
        showPaymentUnavailableSheet.value = true
    }
}
