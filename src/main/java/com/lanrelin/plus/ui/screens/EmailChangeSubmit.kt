/*
 * Runs a two-step email change through one submit handler: the first call asks for a code for the
 * new address, and once codeSent is true the next call verifies the code.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.UserDataStore

suspend fun submitEmailChange(
    snackbarHostState: SnackbarHostState,
    isSubmitting: MutableState<Boolean>,
    codeSent: MutableState<Boolean>,
    newEmail: MutableState<String>,
    code: MutableState<String>,
    showChangeEmailDialog: MutableState<Boolean>
) {
    isSubmitting.value = true
    if (!codeSent.value) {
        val res = ApiClient.changeEmail(newEmail.value)
        if (res != null) {
            codeSent.value = true
            snackbarHostState.showSnackbar("Verification code sent to ${newEmail.value}")
        }
    } else {
        val res = ApiClient.verifyNewEmail(code.value)
        if (res != null) {
            // The local email is replaced only after verification succeeds; a null response keeps
            // the dialog open.
            UserDataStore.email = newEmail.value
            showChangeEmailDialog.value = false
            snackbarHostState.showSnackbar("Email updated successfully")
        }
    }
    isSubmitting.value = false
}
