/*
 * Draws the account page and runs every account edit through one full-screen panel at a time. A
 * button calls open with a panel name and starting text; open resets the two shared text buffers,
 * the error and the email-code flag, then shows the panel. The when block picks the panel by that
 * name and launches the matching submit helper with the states it may change. Logged-out users see
 * only the settings, log-in and register buttons, and helper messages appear in a snackbar host
 * drawn over everything.
 */
package com.lanrelin.plus.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.logout
import com.lanrelin.plus.viewmodel.openRegister
import com.lanrelin.plus.viewmodel.openTvLoginScanner
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Kept for the screen's lifetime and passed to the PIN and account-deletion helpers.
    val sessionManager = remember { SessionManager(context) }
    val isSubmitting = remember { mutableStateOf(false) }
    val dialog = remember { mutableStateOf<String?>(null) }
    val dialogError = remember { mutableStateOf<String?>(null) }
    val showDialog = remember { mutableStateOf(false) }
    // first and second are reused by every panel. For example, they hold display name and username
    // for the profile panel, or current and new password for the password panel, so open must
    // reset them before each use.
    val first = remember { mutableStateOf("") }
    val second = remember { mutableStateOf("") }
    // Passed to the email helper and cleared by open. While true, the email panel adds a
    // verification-code field.
    val codeSent = remember { mutableStateOf(false) }
    // Set when the PIN button is pressed: VERIFY if a Kids PIN already exists, SET otherwise. It
    // picks the PIN panel's title and is passed to applyKidsPin.
    val pinDialogMode = remember { mutableStateOf(PinDialogMode.SET) }
    // Set just before the image picker opens: kids while in the kids profile, normal otherwise.
    // The upload that runs after the picker returns can then tell which profile the photo is for.
    val avatarUploadMode = remember { mutableStateOf("normal") }
    // GetContent gives null when the user cancels, and then nothing is uploaded.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadProfileImage(context, uri, snackbarHostState, avatarUploadMode) }
    }

    // The name, texts, error and flag are all set before showDialog, so a panel never draws with
    // values left from the previous one.
    fun open(name: String, a: String = "", b: String = "") {
        dialog.value = name; first.value = a; second.value = b
        dialogError.value = null; codeSent.value = false; showDialog.value = true
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Settings stay reachable while logged out because this button comes before the login
            // check.
            OutlinedButton(onClick = { viewModel.navigateTo(com.lanrelin.plus.viewmodel.Screen.Setup) }, Modifier.fillMaxWidth()) { Text("App settings") }
            if (!UserDataStore.isLoggedIn) {
                Text("You are not logged in", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
                Button(onClick = { viewModel.openLogin() }, Modifier.fillMaxWidth()) { Text("Log In") }
                OutlinedButton(onClick = { viewModel.openRegister() }, Modifier.fillMaxWidth()) { Text("Create an account") }
                // Ends the column here, so none of the account buttons are built for a logged-out
                // user.
                return@Column
            }
            Text(UserDataStore.displayName, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
            if (UserDataStore.username.isNotBlank()) Text("@${UserDataStore.username}", color = MaterialTheme.colorScheme.onBackground)
            Text(UserDataStore.email, color = MaterialTheme.colorScheme.onBackground)
            if (UserDataStore.isKidsMode) Text("Kids Profile", color = MaterialTheme.colorScheme.primary)
            OutlinedButton(onClick = { open("profile", UserDataStore.displayName, UserDataStore.username) }, Modifier.fillMaxWidth()) { Text("Edit profile") }
            OutlinedButton(onClick = { viewModel.navigateTo(com.lanrelin.plus.viewmodel.Screen.MyComments) }, Modifier.fillMaxWidth()) { Text("My activity") }
            OutlinedButton(onClick = {
                avatarUploadMode.value = if (UserDataStore.isKidsMode) "kids" else "normal"
                pickImage.launch("image/*")
            }, Modifier.fillMaxWidth()) { Text("Change photo") }
            OutlinedButton(onClick = { open("email") }, Modifier.fillMaxWidth()) { Text("Change email") }
            OutlinedButton(onClick = { open("password") }, Modifier.fillMaxWidth()) { Text("Change password") }
            // The button text has three cases: in kids mode it offers the normal profile, with a
            // PIN it offers the kids profile, and without one it offers setup. All three open the
            // same PIN panel.
            OutlinedButton(onClick = {
                pinDialogMode.value = if (UserDataStore.hasKidsPin) PinDialogMode.VERIFY else PinDialogMode.SET
                open("pin")
            }, Modifier.fillMaxWidth()) {
                Text(if (UserDataStore.isKidsMode) "Switch to Normal Profile" else if (UserDataStore.hasKidsPin) "Switch to Kids Profile" else "Set up Kids Profile")
            }
            OutlinedButton(onClick = { viewModel.openTvLoginScanner() }, Modifier.fillMaxWidth()) { Text("Log in on a TV") }
            OutlinedButton(onClick = { open("delete") }, Modifier.fillMaxWidth()) { Text("Delete account") }
            Button(onClick = { viewModel.logout() }, Modifier.fillMaxWidth()) { Text("Log out") }
        }

        if (showDialog.value) {
            val dismiss = { showDialog.value = false }
            // Each branch builds its panel from the shared buffers. The email panel shows the code
            // field only once codeSent is true.
            when (dialog.value) {
                "profile" -> ProfileDialog("Edit profile", listOf(first to "Display name", second to "Username"), dialogError.value, isSubmitting.value, dismiss) {
                    // Only the profile branch sets isSubmitting itself around the call; the email,
                    // password and deletion helpers receive the state instead.
                    scope.launch {
                        isSubmitting.value = true
                        // Display name and username are trimmed before they are sent.
                        submitProfileUpdate(mapOf("display_name" to first.value.trim(), "username" to second.value.trim()), snackbarHostState, dialogError, showDialog)
                        isSubmitting.value = false
                    }
                }
                "email" -> ProfileDialog(
                    "Change email",
                    if (codeSent.value) listOf(first to "New email", second to "Verification code") else listOf(first to "New email"),
                    dialogError.value, isSubmitting.value, dismiss
                ) { scope.launch { submitEmailChange(snackbarHostState, isSubmitting, codeSent, first, second, showDialog) } }
                "password" -> ProfileDialog("Change password", listOf(first to "Current password", second to "New password"), dialogError.value, isSubmitting.value, dismiss, secret = true) {
                    // secret masks both fields here, because the flag applies to every field of a
                    // panel.
                    scope.launch { submitPasswordChange(snackbarHostState, isSubmitting, first, second, showDialog) }
                }
                "pin" -> ProfileDialog(
                    if (pinDialogMode.value == PinDialogMode.SET) "Choose a Kids PIN" else "Enter your Kids PIN",
                    listOf(first to "PIN"), dialogError.value, isSubmitting.value, dismiss, secret = true
                ) {
                    // A blank PIN is rejected here without a request. Otherwise the helper reports
                    // errors through a callback that writes dialogError.
                    if (first.value.isBlank()) dialogError.value = "Please enter a PIN"
                    else scope.launch {
                        applyKidsPin(first.value, sessionManager, snackbarHostState, { dialogError.value = it }, pinDialogMode, showDialog)
                    }
                }
                "delete" -> ProfileDialog("Delete account", listOf(first to "Password"), dialogError.value, isSubmitting.value, dismiss, secret = true) {
                    // The view model's logout is passed in for the helper to call.
                    scope.launch { confirmAccountDeletion(snackbarHostState, sessionManager, { viewModel.logout() }, isSubmitting, first, showDialog) }
                }
            }
        }
        // Placed after the column and the panel in the Box so snackbars draw above both.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Draws one panel: a field bound to each state with its label, an error line when error is not
 * null, and Cancel and Save buttons.
 */
@Composable
private fun ProfileDialog(
    title: String,
    fields: List<Pair<MutableState<String>, String>>,
    error: String?,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    secret: Boolean = false,
    onConfirm: () -> Unit
) {
    // Shown as a panel over the profile rather than a window of its own.
    Surface(Modifier.fillMaxSize().clickable(enabled = false) {}, color = MaterialTheme.colorScheme.background.copy(alpha = 0.96f)) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            fields.forEach { (state, label) -> AuthField(state, label, secret = secret) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row {
                TextButton(onClick = onDismiss) { Text("Cancel") }
                // Save is disabled while a submit runs, so a second tap cannot start another;
                // Cancel stays enabled.
                TextButton(onClick = onConfirm, enabled = !isSubmitting) { Text("Save") }
            }
        }
    }
}
