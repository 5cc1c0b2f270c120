package com.lanrelin.plus

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.lanrelin.plus.data.DownloadPreflightResolver
import com.lanrelin.plus.data.LanreLinDownloadManager
import com.lanrelin.plus.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Job 29 from a poster: a long press opens the download modal, which finds a source and queues it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PosterDownloadJobsTest {

    init {
        StubServers.start()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val manager get() = LanreLinDownloadManager.get(RuntimeEnvironment.getApplication())

    // The modal's progress bar keeps animating, so the test moves the clock itself.
    private fun has(text: String): Boolean {
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(50)
        return compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun sizesShowInBinaryUnitsAndAnUnknownSizeAsADirectStream() {
        assertEquals("1.5 GB", DownloadPreflightResolver.formatFileSize(1_610_612_736))
        assertEquals("500 MB", DownloadPreflightResolver.formatFileSize(524_288_000))
        assertEquals("2 KB", DownloadPreflightResolver.formatFileSize(2048))
        assertEquals("Direct Stream", DownloadPreflightResolver.formatFileSize(0))
    }
}
