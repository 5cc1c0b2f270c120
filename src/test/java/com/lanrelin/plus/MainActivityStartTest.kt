package com.lanrelin.plus

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.stubs.StubServers
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as a person gets it: MainActivity against the stand-ins of stubs/. A saved
 * session is restored through verify_token.php, and the home screen shows rows of titles from the
 * TMDB stand-in. The screen is written to target/screens/home.png (or -Dlanrelin.screenshot=FILE).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityStartTest {

    init {
        StubServers.start()
        // A session saved by an earlier login, as the start finds it.
        val reply = JSONObject(runBlocking { ApiClient.login("demo", "demo-pass-1") }!!)
        SessionManager(RuntimeEnvironment.getApplication()).saveSession(reply.getString("token"), 1, "Demo", null)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startRestoresTheSessionAndShowsHomeRows() {
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Trending Movies").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Iron Tide").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { UserDataStore.username == "demo" }
        assertEquals("demo@lanrelin.test", UserDataStore.email)

        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("lanrelin.screenshot") ?: "target/screens/home.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
