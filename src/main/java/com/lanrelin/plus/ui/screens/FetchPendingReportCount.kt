/*
 * Requests the moderation pending count, reads pending_count from the JSON reply, and publishes it
 * to the state.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableIntState
import com.lanrelin.plus.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun fetchPendingReportCount(pendingReportCount: MutableIntState) {
    val resp = ApiClient.getModerationPendingCount()
    val cnt = try {
        // A null or unparseable response, or a missing key, falls back to 0.
        JSONObject(resp ?: "").optInt("pending_count", 0)
    } catch (e: Exception) {
        0
    }
    // The state write moves to Main because launchPendingReportCountFetch runs this on IO.
    withContext(Dispatchers.Main) { applyPendingReportCount(cnt, pendingReportCount) }
}
