/*
 * Submits a password change, raising isSubmitting for the call and closing the dialog with a
 * confirmation only when the server returns a non-null response.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.ApiClient

suspend fun submitPasswordChange(
    snackbarHostState: SnackbarHostState,
    isSubmitting: MutableState<Boolean>,
    currentPw: MutableState<String>,
    newPw: MutableState<String>,
    showChangePasswordDialog: MutableState<Boolean>
) {
    isSubmitting.value = true
    val res = ApiClient.changePassword(currentPw.value, newPw.value)
    // On null the dialog stays open with no message.
    if (res != null) {
        showChangePasswordDialog.value = false
        snackbarHostState.showSnackbar("Password updated successfully")
    }
    isSubmitting.value = false
}
