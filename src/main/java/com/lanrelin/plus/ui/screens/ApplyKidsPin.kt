/*
 * Handles the kids-mode PIN dialog's submit action, branching on the dialog mode. SET sends the
 * new PIN to the server, then turns kids mode on in UserDataStore and SessionManager, closes the
 * dialog, saves settings and shows a snackbar. VERIFY either checks the PIN by asking the server
 * to disable kids mode, or switches back into kids mode locally. Failures are reported only
 * through onError, and the dialog stays open in that case.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore

suspend fun applyKidsPin(
    pin: String,
    sessionManager: SessionManager,
    snackbarHostState: SnackbarHostState,
    onError: (String) -> Unit,
    pinDialogMode: MutableState<PinDialogMode>,
    showPinDialog: MutableState<Boolean>
) {
    if (pinDialogMode.value == PinDialogMode.SET) {
        // An exception thrown by kidsModeSetPin is not caught here and reaches the caller.
        val res = ApiClient.kidsModeSetPin(pin)
        // Success means a non-null body that contains neither "error" nor "\"success\":false"
        // anywhere in its text.
        val isSetSuccess = res != null && !res.contains("error") && !res.contains("\"success\":false")
        // A missing response still enables kids mode locally; only an explicit failure is reported.
        if (isSetSuccess || res == null) {
            UserDataStore.hasKidsPin = true
            UserDataStore.isKidsMode = true
            UserDataStore.isKid = true
            sessionManager.setKidsMode(true)
            showPinDialog.value = false
            UserDataStore.saveSettings()
            snackbarHostState.showSnackbar("Kids Profile enabled")
            // showSnackbar suspends until the snackbar is dismissed, so this enable request only
            // runs after that. Its failure is ignored, and local kids mode stays on.
            try {
                ApiClient.kidsModeEnable(pin)
            } catch (_: Exception) {}
        } else {
            onError("Failed to set PIN")
        }
    } else if (pinDialogMode.value == PinDialogMode.VERIFY) {
        // The current local mode decides the direction: leaving kids mode needs the server to
        // accept the PIN, while entering it does not.
        if (UserDataStore.isKidsMode) {
            // A thrown exception becomes null, so a network failure is treated the same as a wrong
            // PIN.
            val res = try {
                ApiClient.kidsModeDisable(pin)
            } catch (_: Exception) { null }
            val isVerified = res != null && !res.contains("error") && !res.contains("\"success\":false")
            if (!isVerified) {
                onError("Incorrect PIN")
                // Returning here leaves every flag unchanged and the dialog open.
                return
            }
            UserDataStore.isKidsMode = false
            UserDataStore.isKid = false
            sessionManager.setKidsMode(false)
            showPinDialog.value = false
            UserDataStore.saveSettings()
            snackbarHostState.showSnackbar("Switched to Normal Profile")
        } else {
            // This branch does not check the PIN before enabling, and the later server call's
            // failure is ignored.
            UserDataStore.isKidsMode = true
            UserDataStore.isKid = true
            sessionManager.setKidsMode(true)
            showPinDialog.value = false
            UserDataStore.saveSettings()
            snackbarHostState.showSnackbar("Switched to Kids Profile")
            try {
                ApiClient.kidsModeEnable(pin)
            } catch (_: Exception) {}
        }
    }
}
