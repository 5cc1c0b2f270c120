/*
 * Feeds hand-built FCM data messages to the app's messaging service under Robolectric and checks
 * what the NotificationManager holds afterwards: each notification's title, its action labels, and
 * that opted-out types are missing. Each test waits for the home screen first, then delivers
 * pushes and finds each notification by its title extra. It then plays the notification's
 * PendingIntents. Intents that open the app go into MainActivity.onNewIntent, and action
 * broadcasts go into a new NotificationReceiver. Where the app is opened, the result is read from
 * MainViewModel's current screen. The init block runs before the compose rule launches
 * MainActivity, so every test starts signed out.
 */
package com.lanrelin.plus

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.notifications.LanreLinFirebaseService
import com.lanrelin.plus.notifications.NotificationReceiver
import com.lanrelin.plus.stubs.StubServers
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config

/** A push of each type the FCM service handles is shown as that type's notification, and opening it leads where it says. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PushJobsTest {
    /**
     * Runs at construction, before the rule property below is created and long before the activity
     * launches. Each test's MainActivity therefore starts with StubServers running, the stored
     * user cleared and no API token.
     */
    init {
        StubServers.start()
        UserDataStore.clear()
        ApiClient.token = null
    }

    /**
     * The annotation targets the getter so JUnit finds the rule. The rule launches MainActivity
     * for every test and exposes both the activity and its Compose tree.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!

    /**
     * With the activity as owner, the provider returns the instance the activity already holds, so
     * the tests read the same uiState the screens use.
     */
    private fun vm() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /**
     * Pushes are only delivered once the home row text is composed, so the activity and its view
     * model exist before any intent arrives. It fails with a timeout after 30 s.
     */
    private fun started() = compose.waitUntil(30_000) { compose.onAllNodesWithText("Trending Movies").fetchSemanticsNodes().isNotEmpty() }

    /** What Firebase does with a data message: hands it to the app's one messaging service. */
    private fun deliver(vararg data: Pair<String, String>) =
        Robolectric.setupService(LanreLinFirebaseService::class.java).onMessageReceived(RemoteMessage.Builder("lanrelin@fcm.googleapis.com").setData(mapOf(*data)).build())

    /**
     * Polls every posted notification for an exact EXTRA_TITLE match and fails after 10 s if none
     * appears. When several share a title, the first one in the manager's list is returned.
     */
    private fun posted(title: String): Notification {
        compose.waitUntil(10_000) { shadowOf(manager).allNotifications.any { it.extras.getString(NotificationCompat.EXTRA_TITLE) == title } }
        return shadowOf(manager).allNotifications.first { it.extras.getString(NotificationCompat.EXTRA_TITLE) == title }
    }

    /**
     * A notification without buttons has a null actions array, which becomes an empty list here,
     * so the report test can assert emptiness instead of failing on null.
     */
    private fun actions(n: Notification) = n.actions.orEmpty().map { it.title.toString() }

    /** A tap on a notification or an action that opens the app: MainActivity gets the intent it carries. */
    private fun open(pi: PendingIntent) {
        // savedIntent is the Intent the PendingIntent was built from. onNewIntent is protected, so
        // it is called through reflection on the UI thread, as when a running activity is brought
        // back by a tap.
        val intent = shadowOf(pi).savedIntent
        compose.runOnUiThread { MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(compose.activity, intent) }
    }

    /** An action that goes to NotificationReceiver. */
    private fun broadcast(pi: PendingIntent) = NotificationReceiver().onReceive(app, shadowOf(pi).savedIntent)

    @Test
    fun socialPushesNameTheSenderAndOpenTheTitle() {
        // The three social pushes come from two senders across movie and tv items. The title is
        // built from fromUser plus a fixed phrase per type.
        started()
        deliver("type" to "like", "fromUser" to "@amaka", "body" to "Loved the ending", "mediaId" to "900002", "mediaType" to "movie")
        deliver("type" to "reply", "fromUser" to "@tunde", "body" to "Agreed!", "mediaId" to "900002", "mediaType" to "movie")
        deliver("type" to "mention", "fromUser" to "@amaka", "body" to "@demo look", "mediaId" to "910001", "mediaType" to "tv")
        val like = posted("@amaka liked your comment")
        posted("@tunde replied to you")
        val mention = posted("@amaka mentioned you")
        // The movie like carries exactly two buttons, in this order.
        assertEquals(listOf("View", "Later"), actions(like))
        open(mention.contentIntent)
        // The mediaId string "910001" from the mention must arrive as the Long tmdbID of the
        // Details screen. Harbor Lights is the text that screen then shows for that id.
        compose.waitUntil(15_000) { (vm().uiState.value.currentScreen as? Screen.Details)?.movie?.tmdbID == 910001L }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Harbor Lights").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun optedOutTypesShowNothingAndTheOthersStillCome() {
        started()
        // The opt-outs are saved before any push is delivered, so every message below is handled
        // under them.
        UserDataStore.notifyLikes = false
        UserDataStore.notifyMentions = false
        UserDataStore.saveSettings()
        // The prefixed variants tv_like and short_drama_mention are expected to obey the likes and
        // mentions switches, while tv_reply still posts.
        deliver("type" to "tv_like", "fromUser" to "@amaka", "body" to "liked", "mediaId" to "HarborNews.us")
        deliver("type" to "short_drama_mention", "fromUser" to "@amaka", "body" to "hey", "book_id" to "rs101")
        deliver("type" to "tv_reply", "fromUser" to "@tunde", "body" to "Same here", "mediaId" to "HarborNews.us", "mediaType" to "livetv")
        val reply = posted("@tunde replied to you")
        // A reply on a livetv item gets chat buttons rather than the View/Later pair of the movie
        // like.
        assertEquals(listOf("Join Chat", "Ignore"), actions(reply))
        // This runs only after the reply, the last push delivered, has been found, so the earlier
        // opted-out pushes have been handled by then.
        val titles = shadowOf(manager).allNotifications.map { it.extras.getString(NotificationCompat.EXTRA_TITLE) }
        assertTrue("@amaka liked your comment" !in titles && "@amaka mentioned you" !in titles)
    }

    @Test
    fun contentPushWatchNowOpensTheTitleAndWatchLaterSavesIt() {
        started()
        // Content pushes use snake_case keys (media_id, media_type), unlike the mediaId/mediaType
        // keys of social pushes.
        deliver("type" to "new_content", "title" to "Iron Tide is streaming", "body" to "Watch it tonight", "media_id" to "900002", "media_type" to "movie")
        val n = posted("Iron Tide is streaming")
        assertEquals(listOf("Watch Now", "Watch Later"), actions(n))
        // actions[1] is Watch Later, a broadcast. The saved id joins type and id, so movie plus
        // 900002 gives movie_900002.
        broadcast(n.actions[1].actionIntent)
        compose.waitUntil(10_000) { "movie_900002" in runBlocking { AppDataStore.savedIdsFlow(app).first() } }
        // Watch Later again keeps it saved.
        val toasts = ShadowToast.shownToastCount()
        broadcast(n.actions[1].actionIntent)
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.shownToastCount() > toasts }
        // A second Watch Later leaves the id saved rather than toggling it off.
        assertTrue("movie_900002" in runBlocking { AppDataStore.savedIdsFlow(app).first() })
        open(n.actions[0].actionIntent)
        compose.waitUntil(15_000) { (vm().uiState.value.currentScreen as? Screen.Details)?.movie?.tmdbID == 900002L }
    }

    @Test
    fun giftReportAndShortDramaPushes() {
        started()
        // Gift and report notifications get fixed emoji titles that ignore the pushed title field.
        // The short-drama push names its item by book_id.
        deliver("type" to "gift_received", "title" to "Gift", "body" to "amaka sent you 50 points")
        deliver("type" to "comment_report", "fromUser" to "@demo", "title" to "Report", "body" to "A comment was reported")
        deliver("type" to "new_short_drama", "title" to "New drama", "body" to "Episode 1 is out", "book_id" to "rs101")
        posted("🎁 You received points!")
        assertTrue(actions(posted("🚩 New Comment Report")).isEmpty())
        val drama = posted("New drama")
        open(drama.contentIntent)
        // The pushed book_id becomes the player's dramaId, paired with the source the test expects
        // for these pushes.
        compose.waitUntil(10_000) { (vm().uiState.value.currentScreen as? Screen.ShortDramaPlayer)?.let { it.dramaId == "rs101" && it.source == "dramabox" } == true }
    }

    @Test
    fun systemMessageOpensMessagesAndRemindLaterComesBack() {
        started()
        deliver("type" to "system_message", "title" to "Maintenance tonight", "body" to "Back at 2 am", "mediaId" to "7")
        val n = posted("Maintenance tonight")
        assertEquals(listOf("Check it out", "Later"), actions(n))
        // Later schedules an alarm. Cancelling everything afterwards means posted below can only
        // find a notification posted again by that alarm.
        broadcast(n.actions[1].actionIntent)
        manager.cancelAll()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The alarm must be more than 29 minutes away, that is over 1,740,000 ms after now.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 29 * 60 * 1000L)
        // The alarm's PendingIntent is run through the receiver as if the alarm had fired. The
        // repost keeps the original body text.
        broadcast(alarm.operation!!)
        val again = posted("Maintenance tonight")
        assertEquals("Back at 2 am", again.extras.getString(NotificationCompat.EXTRA_TEXT))
        // The first notification's content intent still opens Messages even though that
        // notification was cancelled above.
        open(n.contentIntent)
        compose.waitUntil(10_000) { vm().uiState.value.currentScreen == Screen.Messages }
    }

    @Test
    fun matchAndCollabPushesGoThroughTheSportsAndCollabForm() {
        started()
        // A match push's title becomes "⚽ Live Match Alert: " plus the pushed title, and a collab
        // invite's title gets a "👥 " prefix.
        deliver("type" to "match_live", "match_id" to "m101", "title" to "Kick-off", "body" to "It has started")
        deliver("type" to "collab_invite", "title" to "amaka invited you", "body" to "Weekend picks")
        val match = posted("⚽ Live Match Alert: Kick-off")
        val invite = posted("👥 amaka invited you")
        // The invite's open intent carries no mediaId extra.
        assertNull(shadowOf(invite.contentIntent).savedIntent.getStringExtra("mediaId"))
        open(match.contentIntent)
        // Equality with a new MatchDetail("m101") checks that the pushed match_id reached the
        // screen.
        compose.waitUntil(10_000) { vm().uiState.value.currentScreen == Screen.MatchDetail("m101") }
        open(invite.contentIntent)
        compose.waitUntil(10_000) { vm().uiState.value.currentScreen == Screen.Collab }
    }
}
