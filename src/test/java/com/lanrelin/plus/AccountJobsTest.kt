/*
 * Runs account flows through the real UI under Robolectric against the StubServers backend: login
 * and logout, registration with verification and password reset, profile, password and kids-PIN
 * changes, TV pairing, Google sign-in and an expired session. A rule ordered before the compose
 * rule resets the static session state and, for tests listed in sessionFor, saves a logged-in
 * session. The tests drive screens only through visible text with waitFor, click and type, then
 * check UserDataStore, SessionManager and the users the backend stored.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.stubs.GoogleCredentialStub
import com.lanrelin.plus.stubs.StubServers
import android.content.pm.ServiceInfo
import android.os.Bundle
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The account tests, each from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountJobsTest {

    // Before the activity starts: no session in memory from an earlier test of this JVM, and for
    // the tests that start signed in, a session saved by an earlier login.
    @get:Rule(order = 0)
    val session = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                StubServers.start()
                UserDataStore.clear()
                UserDataStore.isKidsMode = false
                ApiClient.token = null
                // The memory cache is emptied as well, so a reply cached by an earlier test is not
                // returned.
                ApiClient.memoryCache.clear()
                // The lookup is by test method name, and tests not listed in sessionFor start
                // signed out.
                sessionFor[description.methodName]?.let { (login, password) ->
                    val reply = JSONObject(runBlocking { ApiClient.login(login, password) }!!)
                    val user = reply.getJSONObject("user")
                    SessionManager(RuntimeEnvironment.getApplication())
                        .saveSession(reply.getString("token"), user.getInt("id"), user.getString("display_name"), null)
                }
                // Order 0 wraps the compose rule, so the activity starts only inside this call,
                // after the session is in place.
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val backend get() = StubServers.backend
    /**
     * Keys must match the test method names exactly, since renaming a test drops its saved
     * session.
     */
    private val sessionFor = mapOf(
        "manageTheAccountAndKidsPin" to ("amaka" to "amaka-pass-2"),
        "authorizeATvLogin" to ("demo" to "demo-pass-1"),
    )

    /**
     * Waits until any node shows the text, 15 seconds by default. waitUntil throws on timeout,
     * which fails the test.
     */
    private fun waitFor(text: String, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitFor(text)
        // The same text can be both a label and a button, so only clickable nodes are matched and
        // the first is taken.
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun type(label: String, value: String) {
        waitFor(label)
        // performTextReplacement replaces the field's whole content, so retyping the password
        // after a failed try does not append to it.
        compose.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextReplacement(value)
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirst() = this[0]

    private fun openLoginFromSettings() {
        click("Settings")
        click("Log In")
        waitFor("Email or username")
    }

    @Test
    fun logInAndLogOut() {
        waitFor("Trending Movies", 30_000)
        openLoginFromSettings()
        click("Log In")
        // Submitting empty fields must show the validation message before any credentials are
        // typed.
        waitFor("Please enter your email and password")

        type("Email or username", "demo")
        type("Password", "wrong-pass")
        click("Log In")
        waitFor("Invalid login or password")
        // The failed login must leave no saved token.
        assertNull(SessionManager(compose.activity).getToken())

        type("Password", "demo-pass-1")
        click("Log In")
        waitFor("Trending Movies")
        compose.waitUntil(10_000) { UserDataStore.username == "demo" }
        assertTrue(UserDataStore.isLoggedIn)
        assertNotNull(SessionManager(compose.activity).getToken())
        // The saved token and ApiClient's in-memory token must be the same value.
        assertEquals(SessionManager(compose.activity).getToken(), ApiClient.token)

        click("Settings")
        waitFor("Demo Viewer")
        click("Log out")
        waitFor("Email or username")
        // Logging out must clear both the user state and the token.
        assertTrue(!UserDataStore.isLoggedIn && ApiClient.token == null)
    }

    @Test
    fun registerVerifyThenResetThePassword() {
        waitFor("Trending Movies", 30_000)
        openLoginFromSettings()
        click("Create an account")
        type("Username", "obinna")
        type("Display name", "Obinna A.")
        type("Email", "obinna@lanrelin.test")
        type("Password", "first-pass")
        click("Register")
        waitFor("We sent a code to obinna@lanrelin.test")

        type("Verification code", "bad")
        click("Verify")
        waitFor("Invalid verification code")
        click("Resend code")
        waitFor("A new code was sent to obinna@lanrelin.test")
        // The code is read from what the backend recorded for this address after the resend.
        type("Verification code", backend.account.codeSentTo("obinna@lanrelin.test")!!)
        click("Verify")

        // A successful verification must lead to the login screen, where the password reset
        // starts.
        waitFor("Forgot password?")
        click("Forgot password?")
        type("Email", "obinna@lanrelin.test")
        click("Send reset code")
        waitFor("Enter the code sent to obinna@lanrelin.test")
        type("Reset code", backend.account.codeSentTo("obinna@lanrelin.test", "reset")!!)
        type("New password", "second-pass")
        click("Reset password")

        // Logging in with the new password shows that the reset reached the backend.
        type("Email or username", "obinna@lanrelin.test")
        type("Password", "second-pass")
        click("Log In")
        waitFor("Trending Movies")
        compose.waitUntil(10_000) { UserDataStore.displayName == "Obinna A." }
        assertEquals("obinna@lanrelin.test", UserDataStore.email)
    }

    @Test
    fun manageTheAccountAndKidsPin() {
        waitFor("Trending Movies", 30_000)
        click("Settings")
        waitFor("Amaka O.")
        click("Edit profile")
        type("Display name", "Amaka Okafor")
        click("Save")
        waitFor("Profile updated successfully")
        // advanceTimeBy moves the compose test clock forward, so no real time has to pass.
        compose.mainClock.advanceTimeBy(10_000) // the snackbar goes
        assertEquals("Amaka Okafor", UserDataStore.displayName)
        // User id 2 is the account whose display name the test just changed. Its stored fields
        // show what reached the backend.
        val amaka = backend.users.first { it.id == 2 }
        assertEquals("Amaka Okafor", amaka.str("display_name"))

        click("Change password")
        type("Current password", "amaka-pass-2")
        type("New password", "amaka-pass-3")
        click("Save")
        waitFor("Password updated successfully")
        compose.mainClock.advanceTimeBy(10_000) // the snackbar goes
        assertEquals("amaka-pass-3", amaka.str("password"))

        click("Set up Kids Profile")
        type("PIN", "2468")
        click("Save")
        waitFor("Kids Profile enabled")
        compose.mainClock.advanceTimeBy(10_000) // the snackbar goes
        waitFor("Switch to Normal Profile")
        assertTrue(UserDataStore.isKidsMode && SessionManager(compose.activity).isKidsMode())
        // The server's is_kid flag is polled rather than asserted at once, since the test does not
        // assume it is written by the time the local switch shows.
        compose.waitUntil(10_000) { amaka.data["is_kid"]?.asBoolean == true }
        assertEquals("2468", amaka.str("kids_pin"))

        // Only the right PIN leaves the kids profile
        click("Switch to Normal Profile")
        type("PIN", "1357")
        click("Save")
        waitFor("Incorrect PIN")
        assertTrue(UserDataStore.isKidsMode)
        type("PIN", "2468")
        click("Save")
        waitFor("Switched to Normal Profile")
        compose.mainClock.advanceTimeBy(10_000) // the snackbar goes
        assertFalse(UserDataStore.isKidsMode)

        click("Log out")
        waitFor("Email or username")
    }

    @Test
    fun authorizeATvLogin() {
        waitFor("Trending Now", 30_000)
        // The pairing is opened on the backend first, so a valid code exists for the app to
        // authorize.
        val code = backend.account.startTvPairing()
        click("Settings")
        click("Log in on a TV")
        type("TV code", "000")
        click("Authorize TV")
        waitFor("Invalid or expired TV code")
        // The rejected code must leave the real pairing without a token.
        assertNull(backend.account.tvToken(code))

        type("TV code", code)
        click("Authorize TV")
        // Success is waited for through the Change password entry, and after that the pairing must
        // hold a token.
        waitFor("Change password")
        assertNotNull(backend.account.tvToken(code))
    }

    @Test
    fun signInWithGoogle() {
        // The device has a Google account, and Credential Manager finds the stand-in provider for it.
        GoogleCredentialStub.account = "chidi@gmail.test" to "Chidi N."
        val app = RuntimeEnvironment.getApplication()
        // A service carrying the credential-provider metadata key, registered in the shadow
        // package manager, points Credential Manager at GoogleCredentialStub.
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = "com.lanrelin.plus.stubs.GoogleAccountService"
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleCredentialStub::class.java.name) }
        })
        // Robolectric's framework credential service never answers: without it, Credential Manager uses the app's provider.
        listOf(app.baseContext, compose.activity.baseContext).forEach {
            // The service is removed from both the application's and the activity's base context,
            // since either one may be used for the lookup.
            Shadow.extract<ShadowContextImpl>(it).removeSystemService(Context.CREDENTIAL_SERVICE)
        }
        waitFor("Trending Movies", 30_000)
        openLoginFromSettings()
        click("Continue with Google")
        waitFor("Trending Movies")
        compose.waitUntil(10_000) { UserDataStore.email == "chidi@gmail.test" }
        assertEquals("Chidi N.", UserDataStore.displayName)
        assertNotNull(SessionManager(compose.activity).getToken())
        // The backend must have created a user for the Google account.
        assertTrue(backend.users.any { it.str("email") == "chidi@gmail.test" })
    }

    @Test
    fun anExpiredSessionLeadsToTheLoginScreen() {
        // The session is saved before recreate(), so the new activity starts with a token the
        // backend does not accept.
        SessionManager(RuntimeEnvironment.getApplication()).saveSession("expired-token", 1, "Demo", null)
        compose.activityRule.scenario.recreate()
        waitFor("Email or username", 30_000)
        // The rejected token must be gone from storage, not only from memory.
        assertNull(SessionManager(compose.activity).getToken())
        assertTrue(!UserDataStore.isLoggedIn && ApiClient.token == null)
        // The expired session's other requests are still being answered: their 401s reach ApiClient's one static
        // callback, which the next test's app would have set by then (signing it out), so they land in this test.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
    }
}
