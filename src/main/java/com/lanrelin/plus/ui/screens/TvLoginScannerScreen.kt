/*
 * Authorizes a TV from this phone using the typed text of the TV's code. A press first tries the
 * text as JSON. If it holds a non-blank ip and code, the phone's token goes straight to that TV.
 * Otherwise the whole text goes to runTvLoginAuthorization as a plain code. Either path goes back
 * on success or leaves a message under the form.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// No camera scanner is built here: the text of the TV's QR code (its pairing code, or {"ip", "code"}) is typed in.
@Composable
fun TvLoginScannerScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scanned = remember { mutableStateOf("") }
    val isAuthorizing = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    // A lambda of type () -> Unit, so goBack's own result type never reaches the callers that take
    // it.
    val onDismiss = { viewModel.goBack(); Unit }

    AuthForm("Log in on a TV", isAuthorizing.value, statusMessage.value.ifBlank { null }) {
        Text("Enter the code shown on your TV")
        AuthField(scanned, "TV code")
        Button(
            onClick = {
                val text = scanned.value.trim()
                if (text.isBlank()) return@Button
                isAuthorizing.value = true
                statusMessage.value = ""
                val qr = runCatching { JSONObject(text) }.getOrNull()
                    ?.let { TvQrCredentials(it.optString("ip"), it.optString("code")) }
                    ?.takeIf { it.ip.isNotBlank() && it.code.isNotBlank() }
                scope.launch(Dispatchers.Main) {
                    // Text that is not JSON, or JSON with a blank ip or code, lands here. "ABC123"
                    // makes JSONObject throw, and {"ip": "", "code": "X"} fails the takeIf, so
                    // both are sent as a plain code, with the state holders handed over.
                    if (qr == null) {
                        runTvLoginAuthorization(text, context, onDismiss, isAuthorizing, statusMessage)
                    } else {
                        // The send runs on IO and resumes on Main, so isAuthorizing and
                        // statusMessage are only written on the main thread.
                        val sent = withContext(Dispatchers.IO) { sendLoginSuccess(qr.ip, ApiClient.token ?: "", qr.code) }
                        isAuthorizing.value = false
                        if (sent) onDismiss() else statusMessage.value = "Could not reach the TV"
                    }
                }
            },
            enabled = !isAuthorizing.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Authorize TV") }
    }
}
