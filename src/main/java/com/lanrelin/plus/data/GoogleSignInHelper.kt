/*
 * Gets a Google ID token through Credential Manager. signIn builds the request with buildRequest,
 * calls getCredential in a loop, and passes the first response to handleSignInResult, which pulls
 * out the token string. Failed requests wait with growing delays until the summed delay would
 * reach the budget. A cancellation returns null, while a spent budget or a token that can't be
 * parsed surfaces as a generic Exception carrying the underlying error as its cause. The object
 * keeps no state between calls.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Google Sign-In helper using the Credential Manager API.
 *
 * Failed credential requests are retried with a growing delay until a
 * wall-clock budget runs out; only a user cancellation ends the loop early.
 */
object GoogleSignInHelper {

    private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    private const val TAG = "GoogleSignInHelper"

    // Overall time budget for retrying failed credential requests.
    private const val NO_CREDENTIAL_RETRY_BUDGET_MS = 20_000L
    /**
     * Delays grow 500, 750, 1125, 1687, 2530, then stay at 3000 ms; with the 20 s budget that
     * gives 10 attempts and about 18592 ms of waiting.
     */
    private const val INITIAL_RETRY_DELAY_MS = 500L
    private const val RETRY_BACKOFF_MULTIPLIER = 1.5
    private const val MAX_RETRY_DELAY_MS = 3_000L

    suspend fun signIn(context: Context): String? {
        // The request and the retry loop both run on the main dispatcher, and withContext hands
        // the token, null or exception back to the caller.
        return withContext(Dispatchers.Main) {
            try {
                val credentialManager = CredentialManager.create(context)
                val googleIdOption = buildRequest()
                // Kept so the final log entry and exception can point at the most recent failure;
                // the loop always runs at least once, so it is set by the time the budget runs
                // out.
                var lastError: Exception? = null

                var attempt = 0
                // Sums only the delays slept, not the time spent inside getCredential, so real
                // elapsed time can exceed the budget.
                var elapsedMs = 0L
                var delayMs = INITIAL_RETRY_DELAY_MS
                while (elapsedMs < NO_CREDENTIAL_RETRY_BUDGET_MS) {
                    attempt++
                    try {
                        // NoCredentialException is caught before its parent GetCredentialException
                        // so it gets its own branch; a GoogleIdTokenParsingException from
                        // handleSignInResult passes both catches and reaches the outer one.
                        val result = credentialManager.getCredential(context, googleIdOption)
                        return@withContext handleSignInResult(result)
                    } catch (error: NoCredentialException) {
                        // Either the provider isn't ready yet or there is no account
                        // on the device; retry until the budget runs out.
                        lastError = error
                        Log.w(TAG, "No credential available (attempt $attempt, ${elapsedMs}ms elapsed), retrying silently: ${error.message}")
                    } catch (error: GetCredentialException) {
                        // Cancellation ends sign-in; any other provider error is retried.
                        lastError = error
                        // Cancellation returns null rather than throwing, so callers must treat
                        // null as the user backing out.
                        if (error is GetCredentialCancellationException) {
                            Log.d(TAG, "User cancelled sign-in")
                            return@withContext null
                        }
                        Log.w(TAG, "Credential exception (attempt $attempt), retrying: ${error.message}")
                    }

                    // Stops before a wait that would reach the budget, so the loop never sleeps
                    // without a later attempt; in the trace above, 18592 + 3000 ends it after the
                    // tenth try.
                    if (elapsedMs + delayMs >= NO_CREDENTIAL_RETRY_BUDGET_MS) {
                        break
                    }
                    // Exponential backoff, capped so a single wait never exceeds
                    // MAX_RETRY_DELAY_MS, no matter how many attempts have passed.
                    delay(delayMs)
                    elapsedMs += delayMs
                    delayMs = (delayMs * RETRY_BACKOFF_MULTIPLIER).toLong()
                        .coerceAtMost(MAX_RETRY_DELAY_MS)
                }

                // Reached only when the budget is spent; the outer catch handles only parsing
                // errors, so this user-facing Exception, with the last failure as cause, goes
                // straight to the caller.
                Log.e(TAG, "Sign-in unavailable after $attempt attempts (~${elapsedMs}ms)", lastError)
                throw Exception(
                    "Google sign-in isn't available right now. " +
                    "Make sure you have a Google account added on this device and try again in a few seconds.",
                    lastError
                )
            } catch (error: GoogleIdTokenParsingException) {
                Log.e(TAG, "Token parsing error: ${error.message}", error)
                throw Exception("Failed to parse Google token: ${error.localizedMessage ?: "Unknown error"}", error)
            }
        }
    }

    /**
     * The single option sets the server client ID, which the returned ID token is issued for.
     */
    fun buildRequest(): GetCredentialRequest {
        val googleIdOption = GetGoogleIdOption.Builder()
            // Allow first-time Google sign-in as well as returning users.
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(WEB_CLIENT_ID)
            .build()

        return GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
    }

    /**
     * Returns the ID token from either a CustomCredential of the Google ID token type or an
     * already typed GoogleIdTokenCredential; any other credential throws with its type in the
     * message.
     */
    @Throws(Exception::class)
    fun handleSignInResult(result: GetCredentialResponse): String {
        val credential = result.credential
        if (credential is CustomCredential) {
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                // createFrom parses the credential's data bundle and can throw
                // GoogleIdTokenParsingException, which signIn wraps in its own Exception.
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                val idToken = googleIdTokenCredential.idToken
                Log.d(TAG, "Google token extracted via CustomCredential")
                return idToken
            }
        }
        if (credential is GoogleIdTokenCredential) {
            val idToken = credential.idToken
            Log.d(TAG, "Google token extracted directly")
            return idToken
        }
        throw Exception("Unexpected credential type: ${credential.type}. Send this to FilmNova support team: Check your CCS and S1F.")
    }
}
