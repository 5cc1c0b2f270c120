/*
 * Opens the payment checkout page in a Custom Tab when the server reports payments as working.
 * Otherwise it sets a flag that shows the payment-unavailable sheet.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore

internal suspend fun openPaymentCheckout(
    context: Context,
    showPaymentUnavailableSheet: MutableState<Boolean>
) {
    val status = UserDataStore.fetchPaymentStatus()

    // Any status other than exactly "working" goes to the unavailable-sheet branch.
    if (status == "working") {
        // The token saved by SessionManager comes first, and the in-memory ApiClient token is the
        // fallback.
        val token = SessionManager(context).getToken() ?: ApiClient.token ?: ""
        val checkoutUrl = com.lanrelin.plus.data.stubUrl("https://www.app-host.example/s/payment/pay.php?token=$token")

        try {
            val intent = CustomTabsIntent.Builder().build()
            intent.launchUrl(context, Uri.parse(checkoutUrl))
        } catch (_: Exception) {
        }
    } else {
        showPaymentUnavailableSheet.value = true
    }
}
