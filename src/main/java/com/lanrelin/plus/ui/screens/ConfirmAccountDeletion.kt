/*
 * Deletes the account using the password typed into the dialog. On a non-null server response it
 * clears the session, stored user data, API token and feature gate, then closes the dialog and
 * goes to login. isSubmitting is raised for the duration of the call.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore

suspend fun confirmAccountDeletion(
    snackbarHostState: SnackbarHostState,
    sessionManager: SessionManager,
    onLoginClick: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    confirmPw: MutableState<String>,
    showDeleteAccountDialog: MutableState<Boolean>
) {
    isSubmitting.value = true
    val res = ApiClient.deleteAccount(confirmPw.value)
    // A null response changes nothing and shows no message, so the dialog stays open.
    if (res != null) {
        // showSnackbar suspends until dismissed, so cleanup and navigation wait for it.
        snackbarHostState.showSnackbar("Account deleted successfully")
        sessionManager.logout()
        UserDataStore.clear()
        ApiClient.token = null
        FeatureGate.reset()
        showDeleteAccountDialog.value = false
        onLoginClick()
    }
    isSubmitting.value = false
}
