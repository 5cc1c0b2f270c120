// Stand-in for the Google account provider behind AndroidX Credential Manager. Credential Manager finds it
// the way it finds an OEM provider: a service of the app whose meta-data names this class under
// androidx.credentials.CREDENTIAL_PROVIDER_KEY (a test registers it with Robolectric's package manager).
// It answers a GetGoogleIdOption with an ID token for the device's account, shaped like Google's: a
// base64url JSON payload naming the issuer, the requesting server client id (aud), the email and an expiry.
package com.lanrelin.plus.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor

class GoogleCredentialStub(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    companion object {
        /** The Google account on the device (email to display name), or null for none. */
        @Volatile
        var account: Pair<String, String>? = null
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val (email, name) = account ?: (null to null)
        if (option == null || email == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account on this device")) }
            return
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = stubGson.toJson(mapOf(
            "iss" to "https://accounts.google.com", "aud" to option.serverClientId, "email" to email, "name" to name,
            "sub" to email.hashCode().toString(), "exp" to System.currentTimeMillis() / 1000 + 3600,
        ))
        val idToken = listOf("""{"alg":"none"}""", payload, "stub").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).setDisplayName(name).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
