package com.lanrelin.plus

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.LanreLinLikesRepository
import com.lanrelin.plus.data.SessionManager
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.viewmodel.HomeHeroItem
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home through MainActivity against the stand-ins: the hero, the region's and the most liked rows, kids profiles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeJobsTest : DemoSessionTestBase() {

    init {
        // Another title liked by the demo user, and a device whose location the app may read (its country is not known).
        val app = RuntimeEnvironment.getApplication()
        UserDataStore.username = ""
        ApiClient.token = SessionManager(app).getToken()
        runBlocking { LanreLinLikesRepository().like("910002", "tv") }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER))
    }

    private fun scrollTo(text: String) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        waitForText(text)
    }

    @Test
    fun heroPlaysItsTitleFromWhereTheUserStopped() {
        waitForState { viewModel.uiState.value.heroItems.isNotEmpty() }
        val show = (viewModel.uiState.value.heroItems.first() as HomeHeroItem.Tmdb).movie
        onMain { viewModel.repository.saveWatchProgress(show.tmdbID.toString(), 42_000L, 1, 2) }
        waitForText("Play")
        compose.onAllNodesWithText("Play").onFirst().performClick()
        waitForState {
            (viewModel.uiState.value.currentScreen as? Screen.Player)
                ?.let { it.movie.tmdbID == show.tmdbID && it.tvSeason == 1 && it.tvEpisode == 2 && it.resumePositionMs == 42_000L } == true
        }
    }

    @Test
    fun homeDrawsTheRegionsTrendingAndTheMostLikedRows() {
        waitForText("Trending Now")
        waitForState { viewModel.uiState.value.trendingInRegion.isNotEmpty() }
        scrollTo("Trending in Your Country")
        scrollTo("Most Liked on LanreLin+")
    }

    @Test
    fun kidsProfileHomeHidesWhatTheGridsHide() {
        waitForText("Iron Tide")
        // The profile turns to kids once the app's start has checked the token, which sets the mode from the server's
        // (cached) answer and so would turn it back off; that check also sets the username the init cleared.
        waitForState { UserDataStore.username == "demo" }
        UserDataStore.isKidsMode = true
        try {
            waitForState { compose.onAllNodesWithText("Iron Tide").fetchSemanticsNodes().isEmpty() }
            waitForText("Paper Cranes Over Osaka")
        } finally {
            UserDataStore.isKidsMode = false
        }
    }
}
