package com.lanrelin.plus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.stubs.StubServers
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.lanrelin.plus.ui.theme.CardBackground
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
 * TMDB stand-in, their posters from the image stand-in and their titles readable. The screen is written to target/screens/home.png (or -Dlanrelin.screenshot=FILE).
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

        // The posters come through the stand-in setting, each in the plain colour of its path: none is an empty card.
        val view = compose.activity.window.decorView
        val posters = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription)).fetchSemanticsNodes()
            .map { it.boundsInWindow }.filter { it.height >= 150 && it.top >= 0 && it.bottom <= view.height && it.right <= view.width }
        var bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.waitUntil(15_000) {
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            posters.map { bitmap.getPixel(it.center.x.toInt(), it.center.y.toInt()) }.let { it.toSet().size > 1 && CardBackground.toArgb() !in it }
        }
        // A poster's title reads under the default theme: its letters stand apart from what is behind them.
        val title = compose.onAllNodesWithText("Iron Tide").fetchSemanticsNodes().map { it.boundsInWindow }.first { it.top >= 0 && it.bottom <= view.height }
        val luminance = (title.left.toInt() until title.right.toInt()).flatMap { x ->
            (title.top.toInt() until title.bottom.toInt()).map { y -> bitmap.getPixel(x, y).let { 0.2126 * Color.red(it) + 0.7152 * Color.green(it) + 0.0722 * Color.blue(it) } / 255 }
        }
        assertTrue(luminance.max() - luminance.min() > 0.5)

        val file = File(System.getProperty("lanrelin.screenshot") ?: "target/screens/home.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
