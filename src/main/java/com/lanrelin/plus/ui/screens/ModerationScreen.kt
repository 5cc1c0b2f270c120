/*
 * Shows the reported-comment queue to admins. On first composition it starts the pending-count
 * fetch and loads the queue from ApiClient, parsing the "reports" array into JSONObjects. Each
 * row's Hide and Dismiss buttons send that action with the report's id. On success the row is
 * dropped locally and the count lowered by one. On failure a toast shows the server's error text.
 */
package com.lanrelin.plus.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The reported-comments queue (admins only; the server enforces it too): hide the comment or dismiss the report. */
@Composable
fun ModerationScreen(viewModel: MainViewModel, uiState: MainUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both states are remembered before the admin check, so these slots are created on every
    // composition whichever branch is taken.
    val pendingReportCount = remember { mutableIntStateOf(0) }
    val reports = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Returning here also skips the LaunchedEffect below, so a non-admin never requests the queue
    // or the count.
    if (!UserDataStore.isAdmin) {
        Text("Moderation is for admins only.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onBackground)
        return
    }
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Gets the screen's scope and the count state, which act() later lowers after each
        // successful action.
        launchPendingReportCountFetch(scope, pendingReportCount)
        // A null body ends the effect and leaves reports as the empty list.
        val body = ApiClient.getModerationQueue() ?: return@LaunchedEffect
        // Any parse failure, such as a missing "reports" key or a non-object entry, becomes an
        // empty list rather than an exception; a body with two report objects becomes a
        // two-element list.
        reports.value = runCatching { JSONObject(body).getJSONArray("reports").let { a -> List(a.length()) { a.getJSONObject(it) } } }.getOrDefault(emptyList())
    }
    fun act(report: JSONObject, action: String) = scope.launch {
        val res = ApiClient.moderateReport(action, report.getInt("id"))
        // Failure means a null response or a body containing "error" in quotes. For {"error":"Not
        // allowed"} the toast reads Not allowed. A null or unparseable body makes runCatching fall
        // back to "Action failed".
        if (res == null || res.contains("\"error\"")) {
            Toast.makeText(context, runCatching { JSONObject(res!!).getString("error") }.getOrDefault("Action failed"), Toast.LENGTH_SHORT).show()
        } else {
            // The queue and the count are GETs answered from ApiClient's cache for ten minutes, so they are updated here.
            reports.value = reports.value.filter { it.getInt("id") != report.getInt("id") }
            // coerceAtLeast(0) keeps the label from going negative: if the count is still 0, for
            // example because its fetch has not returned, it stays 0 rather than becoming -1.
            pendingReportCount.intValue = (pendingReportCount.intValue - 1).coerceAtLeast(0)
        }
    }
    Column(Modifier.fillMaxSize()) {
        Text("Moderation", Modifier.padding(start = 16.dp, top = 16.dp), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
        Text("${pendingReportCount.intValue} pending reports", Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyColumn(Modifier.fillMaxSize()) {
            items(reports.value.size) { i ->
                val r = reports.value[i]
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text("@${r.optString("username")}: ${r.optString("comment_text")}", fontWeight = FontWeight.Bold)
                    // The reason is appended after a dash only when it is non-blank and not the
                    // literal "null", which org.json's optString can return for a JSON null.
                    Text("Reported by @${r.optString("reporter_username")}" + r.optString("reason").takeIf { it.isNotBlank() && it != "null" }?.let { " \u2014 $it" }.orEmpty(),
                        style = MaterialTheme.typography.bodySmall)
                    Row {
                        TextButton(onClick = { act(r, "hide") }) { Text("Hide comment") }
                        TextButton(onClick = { act(r, "dismiss") }) { Text("Dismiss") }
                    }
                }
            }
        }
    }
}
