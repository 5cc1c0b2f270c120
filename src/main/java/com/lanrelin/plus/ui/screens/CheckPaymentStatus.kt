/*
 * Opens the payment page when the fetched payment status is "working", and otherwise sets the
 * caller's MutableState flag to true. It suspends while the status is fetched, so it must run from
 * a coroutine. The page opens in a Custom Tab, or in a plain browser intent if that launch throws.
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

suspend fun checkPaymentStatus(context: Context, showPaymentUnavailableSheet: MutableState<Boolean>) {
    val status = UserDataStore.fetchPaymentStatus()
    if (status == "working") {
        // Prefers the in-memory API token, then the token saved in the session store.
        val token = ApiClient.token ?: SessionManager(context).getToken() ?: ""
        val url = "https://pay.example/s/payment/pay.php?token=$token"
        try {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(context, Uri.parse(url))
        } catch (e: Exception) {
            // Custom tabs unavailable: fall back to a plain browser intent
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        }
    } else {
        showPaymentUnavailableSheet.value = true
    }
}
