/*
 * Exercises settings as a guest. The init block logs out and clears the logged-in flag before the
 * rule launches MainActivity. Small helpers wait for a text, scroll it into view and tap it, and
 * open settings through the first Menu node. Tests change preferences in the UI and simulate a
 * restart by clearing the view model store and recreating the activity. They also erase data
 * through the view model, then check both the selected state in the UI and what the stores hold.
 */
package com.lanrelin.plus

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.data.LanguageManager
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.getPlayerSources
import com.lanrelin.plus.data.imdbPlayerSources
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.changeLanguage
import com.lanrelin.plus.viewmodel.eraseAllData
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Settings and preferences, as a guest through MainActivity (drawer -> App settings). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsJobsTest {

    /**
     * Construction runs before the rule is created, so the activity always starts with no session.
     */
    init {
        StubServers.start()
        SessionManager(RuntimeEnvironment.getApplication()).logout()
        UserDataStore.isLoggedIn = false
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = RuntimeEnvironment.getApplication()
    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    /**
     * The getter re-resolves the view model on every read. After a recreate it therefore reads the
     * new instance's state, not the cleared one.
     */
    private val state get() = viewModel.uiState.value

    private fun waitText(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * On timeout this rethrows an AssertionError that lists the semantics config of every node
     * with that text, so the failure shows which state the option actually has. The timeout is
     * kept as the cause.
     */
    private fun waitSelected(text: String) = runCatching {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }.getOrElse { throw AssertionError("$text is not selected: " + compose.onAllNodes(hasText(text)).fetchSemanticsNodes().map { it.config }, it) }

    private fun tap(text: String) {
        waitText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
        // Waiting for idle after each click lets the resulting state and recomposition settle
        // before the next step looks for text.
        compose.waitForIdle()
    }

    private fun openSettings() {
        // The first node is taken because onNodeWithContentDescription would fail if more than one
        // node carries that description.
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        tap("App settings")
        waitText("Accent colour")
    }

    @Test
    fun settingsAreKeptAfterARestartAndHistoryClears() {
        // A progress entry and a search query are seeded first, so the two clear buttons later
        // have real data to remove.
        runBlocking {
            AppDataStore.saveWatchProgress(app, "550", 90_000)
            AppDataStore.addSearchQuery(app, "iron tide")
        }
        openSettings()
        // Each option is tapped and confirmed selected before the next one, in this order.
        listOf("Light", "Français", "24 sp", "Cyan").forEach { tap(it); waitSelected(it) }

        // A restart: a fresh view model and activity read everything back from storage.
        compose.runOnUiThread { compose.activity.viewModelStore.clear() }
        // Clearing the store first matters because recreate() alone keeps the ViewModelStore
        // across a configuration change. With the store cleared, the new activity must build a
        // fresh view model from storage.
        compose.activityRule.scenario.recreate()
        // The language preference holds the display name ("Français"). Below, the applied locale's
        // language code is "fr".
        compose.waitUntil(20_000) { state.languagePreference == "Français" }
        openSettings()
        listOf("Light", "Français", "24 sp", "Cyan").forEach { waitSelected(it) }
        compose.waitUntil(10_000) { compose.activity.resources.configuration.locales[0].language == "fr" }

        tap("Clear watch history")
        waitText("Watch history cleared")
        tap("Clear search history")
        waitText("Search history cleared")
        runBlocking {
            assertTrue(AppDataStore.watchHistoryIdsFlow(app).first().isEmpty())
            assertTrue(AppDataStore.searchHistoryFlow(app).first().isEmpty())
        }
    }

    @Test
    fun myServersJoinBothServerListsUntilRemoved() {
        openSettings()
        // The server is added with a leading www and a trailing slash. The label and the movie URL
        // show both removed, and movieUrl("42") appends /embed/movie/42 to the bare host.
        compose.runOnUiThread { UserDataStore.addUserCustomServer("https://www.myserver.xyz/") }
        // single() fails if no source or more than one source has that label, so this also catches
        // a duplicate entry.
        val movie = getPlayerSources().single { it.label == "Custom (Myserver)" }
        assertEquals("https://myserver.xyz/embed/movie/42", movie.movieUrl("42"))
        assertTrue(imdbPlayerSources.any { it.id.contains("myserver.xyz") })
        // Remove in settings must take the server out of the player sources and the stored list
        // alike.
        tap("Remove")
        assertTrue(getPlayerSources().none { it.label.startsWith("Custom") })
        assertTrue(UserDataStore.userCustomServers.isEmpty())
    }

    @Test
    fun erasingAllDataReturnsEveryPreferenceToItsDefault() {
        // The theme is written straight to AppDataStore, while the language goes through the view
        // model as the code "es". The state shows it as "Español".
        runBlocking { AppDataStore.saveThemeMode(app, "Light") }
        compose.runOnUiThread { viewModel.changeLanguage("es") }
        compose.waitUntil(10_000) { state.themeMode == "Light" && state.languagePreference == "Español" }
        compose.runOnUiThread { viewModel.eraseAllData() }
        // After erasing, theme and language return to System and English, the language manager
        // reports "en", and the confirmation lands in settingsMessage.
        compose.waitUntil(10_000) { state.themeMode == "System" && state.languagePreference == "English" }
        assertEquals("en", LanguageManager.getAppLanguageCode())
        assertEquals("All data erased", state.settingsMessage)
    }
}
