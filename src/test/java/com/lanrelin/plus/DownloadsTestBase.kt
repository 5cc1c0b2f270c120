package com.lanrelin.plus

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.lanrelin.plus.data.LanreLinDownloadManager
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Downloads need the stand-ins and a validated network (media3 waits for one); one download test per class (one cache per JVM). */
abstract class DownloadsTestBase {

    init {
        StubServers.start()
        network(validated = true)
    }

    /** What the system reports of the network, told to those listening for it (media3 downloads only while it is validated). */
    protected fun network(validated: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    protected val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    protected val manager get() = LanreLinDownloadManager.get(RuntimeEnvironment.getApplication())

    /**
     * Waits on state outside the UI. The test runs on the main thread and waitUntil only moves Compose's clock, so work
     * posted to the main looper (a coroutine resuming on Dispatchers.Main, a Handler post) runs only when it is idled.
     */
    protected fun waitFor(ms: Long = 20_000, condition: () -> Boolean) = compose.waitUntil(ms) {
        ShadowLooper.idleMainLooper()
        condition()
    }

    protected fun waitText(text: String, present: Boolean = true, ms: Long = 20_000) = compose.waitUntil(ms) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }
}
