/*
 * Runs MainActivity under Robolectric against the stub servers to check ads and the verified badge
 * for free, premium, admin and logged-out users. The rule of order 0 starts the stubs and clears
 * the in-memory user, token, cache, feature gate and checkout flag. It then logs in, through
 * ApiClient, the user that sessionFor maps to the test's method name, all before the compose rule
 * of order 1 launches the activity. A method missing from the map starts with no session. Helpers
 * wait for startup to finish, collect web views from the view tree, check whether one loaded an ad
 * page, and catch intents the app starts. Premium is set only through FeatureGate and is reset in
 * a finally block.
 */
package com.lanrelin.plus

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.AdManager
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.NativeAdController
import com.lanrelin.plus.data.STUBS_PROPERTY
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.ui.components.CommentInlineAdWebViewClient
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The premium badge, checkout asked for while logged out, the ad banner and the interstitial. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdsJobsTest {

    // Before the activity starts: nothing in memory from an earlier test of this JVM, and the
    // session of the user each test starts as (none for the logged-out one).
    @get:Rule(order = 0)
    val session = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                StubServers.start()
                UserDataStore.clear()
                ApiClient.token = null
                ApiClient.memoryCache.clear()
                // An empty status object is how these tests put the gate back, as the finally
                // blocks below do too.
                FeatureGate.updateFromSubscriptionStatus(JSONObject())
                SessionManager.redirectToCheckoutAfterLogin = false
                // Methods not in sessionFor get no login. The reply must hold a token and a user
                // with id and display_name, and the forced unwrap fails the test before the
                // activity starts if login returns null.
                sessionFor[description.methodName]?.let { (login, password) ->
                    val reply = JSONObject(runBlocking { ApiClient.login(login, password) }!!)
                    val user = reply.getJSONObject("user")
                    // The session is written to the application's storage, so MainActivity starts
                    // up already logged in.
                    SessionManager(RuntimeEnvironment.getApplication())
                        .saveSession(reply.getString("token"), user.getInt("id"), user.getString("display_name"), null)
                }
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Keys must equal the test method names exactly; a renamed test gets no entry and runs logged
     * out.
     */
    private val sessionFor = mapOf(
        "freeUserSeesTheBannerOnHome" to ("demo" to "demo-pass-1"),
        "freeUserSeesTheAdInATitlesComments" to ("demo" to "demo-pass-1"),
        "premiumUserSeesNoBanner" to ("demo" to "demo-pass-1"),
        "freeUserTapsABadgeAndIsOfferedCheckout" to ("demo" to "demo-pass-1"),
        "adminPicksABadgeColour" to ("moderator" to "mod-pass-3"),
        "freeUserGetsAnInterstitialAfterSomeScreenChanges" to ("demo" to "demo-pass-1"),
        "spendingAPointSkipsTheInterstitial" to ("tunde" to "tunde-pass-3"),
        "premiumUserGetsNoInterstitial" to ("demo" to "demo-pass-1"),
    )

    /**
     * Matches substrings, so a label can be found inside a longer text, unlike the click helper's
     * exact match.
     */
    private fun waitForText(text: String, ms: Long = 30_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitForText(text)
        // Of the nodes with exactly this text that take clicks, the first is tapped, so a plain
        // label with the same text is skipped.
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    /** The start is done: home rows shown and the feature gate refreshed from premium_features.php and ads.php. */
    private fun started() {
        waitForText("Trending Movies", 30_000)
        compose.waitUntil(30_000) { FeatureGate.refreshComplete.value }
        Thread.sleep(1_000)
        compose.waitForIdle()
    }

    private fun openRewards() {
        // Navigation goes through the activity's MainViewModel directly, and the rewards screen
        // counts as shown once one of its entries appears.
        compose.runOnUiThread { ViewModelProvider(compose.activity)[MainViewModel::class.java].navigateTo(Screen.Rewards) }
        waitForText("Northline Bikes")
    }

    /**
     * Walks the view tree depth first and collects every WebView inside it.
     */
    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    // An ad page loaded through the stand-in setting, as every ad web view maps its link.
    private fun adLoaded(client: Class<*>? = null) = webViews(compose.activity.window.decorView).any {
        (client == null || client.isInstance(shadowOf(it).webViewClient)) && shadowOf(it).lastLoadedUrl?.let { url -> url.startsWith(System.getProperty(STUBS_PROPERTY)!!) && url.contains("/s/ad_page.php?id=") } == true
    }

    /**
     * Each poll drains the main looper, then pulls started intents off the application's queue
     * until one's data contains urlPart. Intents that don't match are consumed, and waitUntil
     * throws after 30 seconds if none matches, so the forced unwrap holds.
     */
    private fun startedActivity(urlPart: String): Intent {
        var opened: Intent? = null
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.dataString?.contains(urlPart) == true }?.also { opened = it } != null
        }
        return opened!!
    }

    @Test
    fun freeUserSeesTheBannerOnHome() {
        started()
        // Scrolls the first scrollable container until the banner label is composed, since the
        // banner may sit below the visible rows.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("ADS"))
        waitForText("ADS")
        compose.waitUntil(30_000) { adLoaded() }
    }

    @Test
    fun freeUserSeesTheAdInATitlesComments() {
        started()
        // Opens the title's page by deep link, so the test doesn't depend on where the title sits
        // on the home screen.
        compose.runOnUiThread { ViewModelProvider(compose.activity)[MainViewModel::class.java].handleDeepLink("900002", "movie", false, null) }
        waitForText("Iron Tide")
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Visit"))
        // The ad's page, through the stand-in setting, in a web view whose tapped links open outside.
        compose.waitUntil(20_000) { adLoaded(CommentInlineAdWebViewClient::class.java) }
        click("Visit")
        // Visit must start a VIEW intent for the ad page, so the link opens outside the app.
        assertEquals(Intent.ACTION_VIEW, startedActivity("/s/ad_page.php?id=").action)
    }

    @Test
    fun premiumUserSeesNoBanner() {
        started()
        // Premium is set here by code only: the payment stand-in never grants it.
        FeatureGate.updateFromSubscriptionStatus(JSONObject().put("is_premium", true))
        try {
            compose.runOnUiThread { ViewModelProvider(compose.activity)[MainViewModel::class.java].navigateTo(Screen.Search) }
            compose.waitForIdle()
            compose.runOnUiThread { ViewModelProvider(compose.activity)[MainViewModel::class.java].navigateTo(Screen.Home) }
            waitForText("Trending Movies")
            // Scrolling to a node goes through the whole list: it fails when no banner is there.
            assertFalse(runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("ADS")) }.isSuccess)
            assertFalse(adLoaded())
            // Besides the screen, the gate itself must report that no ad is due.
            assertFalse(FeatureGate.shouldShowAd())
        } finally {
            FeatureGate.updateFromSubscriptionStatus(JSONObject())
        }
    }

    @Test
    fun freeUserTapsABadgeAndIsOfferedCheckout() {
        started()
        openRewards()
        compose.onAllNodesWithContentDescription("Verified")[0].performScrollTo().performClick()
        waitForText("¿Qué es la insígnia?")
        // The free user sees the badge explanation but not the colour option that the admin test
        // uses.
        assertTrue(compose.onAllNodesWithText("Cambiar color de insígnia").fetchSemanticsNodes().isEmpty())
        click("\$7/mes")
        // The checkout link carries the current token, and opening it leaves the user without
        // premium access.
        val opened = startedActivity("/www.app.example/s/payment/pay.php?token=")
        assertTrue(opened.dataString!!.endsWith("token=${ApiClient.token}"))
        assertFalse(UserDataStore.hasPremiumAccess)
    }

    @Test
    fun adminPicksABadgeColour() {
        started()
        // The admin flag is awaited before the rewards screen opens, so the colour option is
        // expected only after it is set.
        compose.waitUntil(30_000) { FeatureGate.isAdmin.value }
        openRewards()
        compose.onAllNodesWithContentDescription("Verified")[1].performScrollTo().performClick()
        click("Cambiar color de insígnia")
        waitForText("Color de insígnia")
        click("#FFD936")
        // Each poll runs the main looper so the save request goes out, then reads the moderator's
        // record in the stub backend until its colour matches.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); StubServers.backend.users.first { it.str("username") == "moderator" }.str("verification_color") == "#FFD936" }
        assertEquals("#FFD936", UserDataStore.verificationColor)
        // Picking a colour closes the badge dialog.
        assertTrue(compose.onAllNodesWithText("¿Qué es la insígnia?").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun checkoutAskedForWhileLoggedOutOpensAfterLogin() {
        started()
        // No session was saved for this method, so checkout is asked for while logged out.
        assertFalse(UserDataStore.isLoggedIn)
        openRewards()
        compose.onAllNodesWithContentDescription("Verified")[0].performScrollTo().performClick()
        click("\$7/mes")
        waitForText("Email or username")
        // This flag, set by tapping checkout while logged out, carries the request across the
        // login.
        assertTrue(SessionManager.redirectToCheckoutAfterLogin)
        compose.onAllNodes(hasText("Email or username") and hasSetTextAction())[0].performTextReplacement("amaka")
        compose.onAllNodes(hasText("Password") and hasSetTextAction())[0].performTextReplacement("amaka-pass-2")
        click("Log In")
        // After login, checkout must open with the token SessionManager saved, and the flag must
        // be cleared.
        val opened = startedActivity("/www.app-host.example/s/payment/pay.php?token=")
        val token = SessionManager(compose.activity).getToken()
        assertTrue(opened.dataString!!.endsWith("token=$token"))
        assertFalse(SessionManager.redirectToCheckoutAfterLogin)
    }

    /** NativeAdController waits three minutes after the start: the test moves its session start back instead of waiting. */
    private fun changeScreensPastTheStartDelay(vm: MainViewModel) {
        // The screen changes are made only after AdManager has cached an ad config.
        compose.waitUntil(30_000) { AdManager(compose.activity).getCachedAdConfig() != null }
        compose.waitForIdle()
        listOf(Screen.Search, Screen.Home).forEach { compose.runOnUiThread { vm.navigateTo(it) }; compose.waitForIdle() }
        // Within the start delay, two screen changes bring no interstitial.
        assertEquals("", vm.uiState.value.nativeAdUrl)
        // The static field is set by reflection to 240000 ms ago, four minutes, which is past the
        // three-minute delay, so the next screen change is past it.
        NativeAdController::class.java.getDeclaredField("sessionStartTime").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - 240_000)
        compose.runOnUiThread { vm.navigateTo(Screen.Search) }
        compose.waitForIdle()
    }

    @Test
    fun freeUserGetsAnInterstitialAfterSomeScreenChanges() {
        started()
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        changeScreensPastTheStartDelay(vm)
        // Taking the offer plays an ad page in a web view, and closing it clears both nativeAdUrl
        // and the offer.
        click("Pular anúncios (assistir anúncio)")
        compose.waitUntil(30_000) { adLoaded() }
        click("Close")
        assertEquals("", vm.uiState.value.nativeAdUrl)
        assertTrue(compose.onAllNodesWithText("Pular anúncios (assistir anúncio)").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun spendingAPointSkipsTheInterstitial() {
        started()
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        changeScreensPastTheStartDelay(vm)
        // Spending a point clears the interstitial without loading an ad, and a balance read past
        // the cache must then be 19.
        click("Gastar 1 ponto")
        compose.waitUntil(30_000) { vm.uiState.value.nativeAdUrl.isEmpty() }
        assertEquals(19, JSONObject(runBlocking { ApiClient.request("rewards/state.php", "GET", null, bypassCache = true) }!!).getInt("balance"))
        assertFalse(adLoaded())
    }

    @Test
    fun premiumUserGetsNoInterstitial() {
        started()
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        // Premium is set here by code only: the payment stand-in never grants it.
        FeatureGate.updateFromSubscriptionStatus(JSONObject().put("is_premium", true))
        try {
            changeScreensPastTheStartDelay(vm)
            // Even past the delay, premium brings no interstitial URL and no offer.
            assertEquals("", vm.uiState.value.nativeAdUrl)
            assertTrue(compose.onAllNodesWithText("Pular anúncios (assistir anúncio)").fetchSemanticsNodes().isEmpty())
        } finally {
            FeatureGate.updateFromSubscriptionStatus(JSONObject())
        }
    }
}
