/*
 * Chooses which app-wide overlay to draw from the UI state. When the kill-switch status says the
 * app must stop for this version, it draws a full-screen block. Otherwise it may draw a
 * dismissible card at the top announcing a newer version. The block branch returns early, so the
 * update card never appears while the app is stopped. Links in both branches go through openLink,
 * which hands the URL to whatever activity handles a view intent.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.isVersionOutdated
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.appVersionName
import com.lanrelin.plus.viewmodel.dismissUpdateBanner
import com.lanrelin.plus.viewmodel.stopsApp

/**
 * A null or blank URL does nothing. runCatching swallows any failure from startActivity, such as
 * no installed app able to view the link, so a tap never crashes the overlay.
 */
private fun openLink(context: Context, url: String?) {
    if (url.isNullOrBlank()) return
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/** Over the whole app: the kill-switch screen when the status stops the app, else the update notice when one is due. */
@Composable
fun AppStatusOverlay(viewModel: MainViewModel, uiState: MainUiState) {
    val context = LocalContext.current
    // The version name is read once and kept by remember, because it cannot change while the app
    // process runs.
    val version = remember { appVersionName(context) }
    val status = uiState.killSwitchStatus
    // A null status means no kill-switch data has been loaded, so the code falls through to the
    // update notice.
    if (status != null && status.stopsApp(version)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // outdated only picks the wording. An old version gets "Update required", and any
                // other stop reason gets the generic unavailable title.
                val outdated = isVersionOutdated(version, status.min_version)
                Text(if (outdated) "Update required" else "LanreLin+ is unavailable", style = MaterialTheme.typography.headlineSmall)
                // A server message wins. Without one, an outdated version gets a default sentence,
                // and any other stop shows an empty line.
                Text(status.message ?: if (outdated) "This version is no longer supported." else "", Modifier.padding(vertical = 16.dp))
                if (!status.update_url.isNullOrBlank()) Button(onClick = { openLink(context, status.update_url) }) { Text("Update") }
            }
        }
        // Returning here keeps the update card from being drawn over the block screen.
        return
    }
    val info = uiState.latestVersionInfo
    // All three conditions must hold: version info is loaded, the state marks an update as
    // available, and the user has not tapped Later.
    if (info != null && uiState.isUpdateAvailable && !uiState.updateBannerDismissed) {
        Box(Modifier.fillMaxSize().statusBarsPadding().padding(12.dp)) {
            Card(Modifier.fillMaxWidth().align(Alignment.TopCenter)) {
                Column(Modifier.padding(12.dp)) {
                    Text("Update available: ${info.latestVersion}", style = MaterialTheme.typography.titleMedium)
                    info.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Row {
                        if (!info.updateUrl.isNullOrBlank()) TextButton(onClick = { openLink(context, info.updateUrl) }) { Text("Update") }
                        // Later only calls the view model. The card goes away once the new state
                        // reports the banner as dismissed.
                        TextButton(onClick = { viewModel.dismissUpdateBanner() }) { Text("Later") }
                    }
                }
            }
        }
    }
}
