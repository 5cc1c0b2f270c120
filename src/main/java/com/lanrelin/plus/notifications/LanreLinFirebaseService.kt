/*
 * Receives FCM data messages, hands match, live-match and collaboration-invite payloads to the
 * parent messaging service, and builds every other notification itself. onMessageReceived loads
 * UserDataStore, drops types the user has muted, and reads fields that may arrive under several
 * key spellings. It then sends system messages to the announcement builder on an IO coroutine and
 * everything else to showNotification on the calling thread. Both builders create their channel,
 * attach PendingIntents for MainActivity and NotificationReceiver, download images through
 * loadBitmap after shrinking TMDB sizes, and take their tint from getNotificationColor, which
 * reads colours from shared preferences. onNewToken forwards a refreshed token to the backend only
 * when a user is logged in.
 */
package com.lanrelin.plus.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.lanrelin.plus.MainActivity
import com.lanrelin.plus.R
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.UserDataStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import android.graphics.Color

/**
 * Handles FCM messages from the LanreLin backend.
 * This service builds and shows every notification itself.
 */
class LanreLinFirebaseService : LanreLinMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Ensure UserDataStore is loaded (FCM can wake the service before the app has started)
        UserDataStore.init(applicationContext)

        val data = remoteMessage.data
        // Sports and collaboration pushes are built by the messaging service this one extends:
        // only one service receives the app's messages.
        if (data["match_id"] != null || data["matchId"] != null || data["type"] == "match_live" || data["type"] == "collab_invite") {
            // Returning right after delegating matters: falling through would post a second,
            // generic notification for the same match or invite payload.
            super.onMessageReceived(remoteMessage)
            return
        }
        // A missing type becomes the empty string, which matches no preference branch, so such
        // messages are always shown and get the generic "View"/"Later" buttons.
        val type  = data["type"] ?: ""

        // ── Per-type preference filter ───────────────────────────────────────
        // Check user settings BEFORE decoding any payload fields
        if (!shouldShowNotification(type)) return

        val title  = data["title"]  ?: "LanreLin"
        val body   = data["body"]   ?: ""
        // The first present key wins and the result is trimmed; a blank id later hides the action
        // buttons and, for system messages, makes the notification id time-based.
        val mediaId = (data["mediaId"] ?: data["media_id"] ?: data["book_id"] ?: "").trim()
        // An explicit media type in the payload wins; otherwise, for example, type
        // "short_drama_reply" yields "short_drama" and "tv_like" yields "movie".
        val mediaType = (data["mediaType"] ?: data["media_type"] ?: if (type.contains("short_drama") || type == "new_short_drama") "short_drama" else "movie").trim()
        val poster  = (data["poster"] ?: data["cover_url"] ?: data["image_url"] ?: "").trim()
        val avatar  = (
            data["fromUserAvatar"] ?: data["from_user_avatar"] ?: 
            data["avatar_url"] ?: data["from_avatar"] ?: data["avatar"] ?: ""
        ).trim()
        val fromUser = data["fromUser"] ?: data["from_username"]  // @handle
        
        // Either the type or the payload's media type can mark a message as a system message, so a
        // "like" carrying media_type "system_message" still goes to the announcement layout.
        val isSystemMessage = (type == "system_message" || mediaType == "system_message")
        
        if (isSystemMessage) {
            val finalTitle = if (title.isBlank()) "LanreLin" else title
            // The announcement path runs on a fresh IO coroutine, so this method returns before
            // the poster is downloaded and the notification is posted.
            CoroutineScope(Dispatchers.IO).launch {
                showSystemMessageNotification(finalTitle, body, poster, mediaId)
            }
            return
        }

        // Compose a clean, human-readable title — always with @username when available
        val notifTitle = when {
            // A handle is needed for the social phrasings: type "tv_reply" from "@ana" gives "@ana
            // replied to you", while the same type without a handle keeps the backend title.
            !fromUser.isNullOrBlank() -> when (type) {
                "tv_like", "short_drama_like", "like"       -> "$fromUser liked your comment"
                "tv_reply", "short_drama_reply", "reply"    -> "$fromUser replied to you"
                "tv_mention", "short_drama_mention", "mention" -> "$fromUser mentioned you"
                // Admin-direct mention — generic app title
                "admin_mention", "all_mention"              -> "LanreLin"   // body IS the message
                // Gift points received
                "gift_received"                             -> "🎁 You received points!"
                // Admin received a new comment report
                "comment_report"                            -> "🚩 New Comment Report"
                // New content drop — generic app title
                "new_short_drama"                           -> "LanreLin"
                else                                        -> title
            }
            // No @handle (broadcast / admin message): use backend-provided titles directly
            type == "gift_received"                         -> "🎁 You received points!"
            else                                            -> title
        }

        // This call runs on the current thread, including up to three blocking image downloads
        // inside showNotification.
        showNotification(notifTitle, body, mediaId, mediaType, poster, avatar, type)
    }

    /** Returns true if the notification should be shown based on user preferences. */
    private fun shouldShowNotification(type: String): Boolean {
        // Only the like, mention and reply families consult stored preferences; every other type,
        // including unknown or empty ones, is shown.
        return when (type) {
            "tv_like", "short_drama_like", "like"                   -> UserDataStore.notifyLikes
            "tv_mention",  "short_drama_mention", "mention"         -> UserDataStore.notifyMentions
            "tv_reply",    "short_drama_reply",    "reply"          -> UserDataStore.notifyReplies
            "new_short_drama", "new_content", "content",
            "admin_mention", "all_mention"                          -> true  // always show
            else                                                    -> true
        }
    }

    override fun onNewToken(token: String) {
        // The parent's token handling runs first; the backend upload below is an extra step only
        // for logged-in users, so a token refreshed while logged out is not sent from here.
        super.onNewToken(token)
        // Save the new token to the backend if the user is logged in
        if (UserDataStore.isLoggedIn) {
            // FirebaseMessagingService.onNewToken is not a suspension function, so coroutine scope is needed.
            GlobalScope.launch {
                // GlobalScope is not tied to the service's lifecycle, so the upload can continue
                // after the service is destroyed.
                ApiClient.updateFcmToken(token)
            }
        }
    }

    // ── System Message & Announcement ────────────────────────────────────────

    private fun showSystemMessageNotification(title: String, body: String, posterUrl: String, messageId: String) {
        Log.d("FCM", "system_message poster=$posterUrl")
        
        // Request a smaller TMDB image size so the bitmap stays small enough to decode
        val finalPosterUrl = shrinkTmdbUrl(posterUrl)
        Log.d("FCM", "shrunk URL=$finalPosterUrl")

        val channelId = "lanrelin_announcements"
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Creating a channel whose id already exists does not add a duplicate, so this is safe to
        // repeat on every message; Android ignores later importance changes to an existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(channelId, "LanreLin Announcements", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "Product updates and announcements from LanreLin"
            ch.enableVibration(true)
            ch.enableLights(true)
            nm.createNotificationChannel(ch)
        }

        // A stable message id makes a redelivered announcement replace the earlier one; without an
        // id, the millisecond clock is truncated to Int and wraps, so each message gets its own
        // slot.
        val notifId = if (messageId.isNotBlank()) messageId.hashCode() else System.currentTimeMillis().toInt()

        // Main tap intent -> opens the messages screen
        val tapIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("screen", "messages")
            putExtra("notification_type", "system_message")
            putExtra("type", "system_message")
            putExtra("message_id", messageId)
            putExtra("mediaId", messageId)
            putExtra("fromNotification", true)
        }
        // PendingIntents that differ only in extras count as equal, so tap and open (both to
        // MainActivity) need distinct request codes, notifId and notifId+1; otherwise
        // FLAG_UPDATE_CURRENT would overwrite one with the other's extras.
        val tapPi = PendingIntent.getActivity(applicationContext, notifId, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.mipmap.ic_launcher))
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(tapPi)
            .setAutoCancel(true)
            .setColor(getNotificationColor(applicationContext))

        // Unlike the tap intent, this button intent carries no message id, so it opens the
        // messages screen without targeting a message.
        val openIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("screen", "messages")
            putExtra("notification_type", "system_message")
            putExtra("type", "system_message")
            putExtra("fromNotification", true)
        }
        val openPi = PendingIntent.getActivity(applicationContext, notifId+1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        
        // The reminder broadcast carries the original poster URL, not the shrunk one, along with
        // the text NotificationReceiver needs to rebuild the notice.
        val remindIntent = Intent(applicationContext, NotificationReceiver::class.java).apply {
            action = "com.lanrelin.plus.ACTION_REMIND_LATER"
            putExtra("title", title)
            putExtra("message", body)
            putExtra("mediaId", messageId)
            putExtra("mediaType", "system_message")
            putExtra("poster", posterUrl)
        }
        val remindPi = PendingIntent.getBroadcast(applicationContext, notifId+2, remindIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Icon 0 means the action shows as a text-only button.
        builder.addAction(0, "Check it out", openPi)
        builder.addAction(0, "Later", remindPi)
        
        // Image loading happens here, after the builder is fully set up; a failed or skipped
        // download leaves the expanded view as the full body text.
        val bitmap = if (finalPosterUrl.isNotBlank()) loadBitmap(finalPosterUrl) else null
        Log.d("FCM", "bitmap loaded=${bitmap != null}")
        if (bitmap != null) {
            // Passing a null bigLargeIcon hides the large icon while expanded, so the poster is
            // not shown twice; collapsed, the poster replaces the launcher icon.
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null as Bitmap?)
            )
            builder.setLargeIcon(bitmap)
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }

        nm.notify(notifId, builder.build())
    }

    // ── Build & show notification ─────────────────────────────────────────────

    private fun showNotification(
        title: String,
        message: String,
        mediaId: String,
        mediaType: String?,
        poster: String,
        avatar: String? = null,
        type: String = ""
    ) {
        val channelId = "lanrelin_notifications"
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(channelId, "LanreLin Updates", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "Notifications about content and social activity"
            ch.enableVibration(true)
            ch.enableLights(true)
            nm.createNotificationChannel(ch)
        }

        // Determine effective media type for correct player routing
        val effectiveMediaType = when {
            // Short-drama types override any media type from the payload, so routing to the
            // short-drama player cannot be undone by a mismatched media_type key.
            type == "new_short_drama" || type.contains("short_drama") -> "short_drama"
            else -> mediaType ?: "movie"
        }

        // Tap opens app to the media
        val openIntent = Intent(applicationContext, com.lanrelin.plus.MainActivity::class.java).apply {
            // CLEAR_TASK discards the existing activity stack, unlike the CLEAR_TOP used for
            // announcements, so the app restarts at the media.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("notification_type", type)
            putExtra("type", type)
            putExtra("media_id", mediaId)
            putExtra("mediaId", mediaId)
            putExtra("media_type", effectiveMediaType)
            putExtra("mediaType", effectiveMediaType)
            putExtra("autoPlay", false)
            putExtra("fromNotification", true)
        }
        // The same truncated timestamp is both request code and notification id, so each post adds
        // a new notification; two posted within one millisecond share an id and the second
        // replaces the first.
        val requestCode = System.currentTimeMillis().toInt()
        val pi = PendingIntent.getActivity(applicationContext, requestCode, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.mipmap.ic_launcher))
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setColor(getNotificationColor(applicationContext))
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))

        // ── Action Buttons ──
        val actionIntent = Intent(applicationContext, com.lanrelin.plus.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("notification_type", type)
            putExtra("type", type)
            putExtra("media_id", mediaId)
            putExtra("mediaId", mediaId)
            putExtra("media_type", effectiveMediaType)
            putExtra("mediaType", effectiveMediaType)
            putExtra("autoPlay", true) // Action buttons force watching
            putExtra("fromNotification", true)
        }
        // Offsets +1 and +2 keep the three PendingIntents from colliding: the tap and action
        // intents target the same activity and differ only in extras.
        val actionPi = PendingIntent.getActivity(applicationContext, requestCode + 1, actionIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            
        val wlIntent = Intent(applicationContext, NotificationReceiver::class.java).apply {
            action = "com.lanrelin.plus.ACTION_ADD_WATCHLIST"
            putExtra("mediaId", mediaId)
            putExtra("mediaType", effectiveMediaType)
        }
        val wlPi = PendingIntent.getBroadcast(applicationContext, requestCode + 2, wlIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The labels only change the wording; each pair still fires the same two intents, e.g.
        // "tv_reply" shows "Join Chat" and "Ignore", "all_mention" shows "Watch Now" and "Watch
        // Later".
        val isContent = type in listOf("all_mention", "admin_mention", "new_content", "content")
        val isTvNotif = type.startsWith("tv_")
        
        val actionLabel = when {
            isContent -> "Watch Now"
            isTvNotif -> "Join Chat"
            else -> "View"
        }
        val watchlistLabel = when {
            isContent -> "Watch Later"
            isTvNotif -> "Ignore"
            else -> "Later"
        }

        // Without a media id the buttons would open nothing specific, so they are added only when
        // an id exists.
        if (mediaId.isNotBlank()) {
            builder.addAction(0, actionLabel, actionPi)
            builder.addAction(0, watchlistLabel, wlPi)
        }

        // Large icon — prefer avatar if present, else poster
        if (!avatar.isNullOrBlank()) {
            val avatarBitmap = loadBitmap(avatar)
            if (avatarBitmap != null) {
                builder.setLargeIcon(avatarBitmap)
            }
        } else if (!poster.isNullOrEmpty()) {
            // When there is no avatar, the poster is downloaded here and again for the big picture
            // below, so it costs two network round trips.
            val bitmap = loadBitmap(shrinkTmdbUrl(poster))
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
            }
        }

        // Add big picture for rich notifications
        if (!poster.isNullOrEmpty()) {
            // A successful poster download replaces the BigTextStyle set on the builder, keeping
            // the message visible as the summary line.
            val bigBitmap = loadBitmap(shrinkTmdbUrl(poster))
            if (bigBitmap != null) {
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bigBitmap)
                        .setSummaryText(message)
                )
            }
        }

        nm.notify(requestCode, builder.build())
    }

    /**
     * Only these four size segments are rewritten: ".../t/p/original/a.jpg" becomes
     * ".../t/p/w500/a.jpg", while "w342" or a non-TMDB URL is returned unchanged.
     */
    private fun shrinkTmdbUrl(url: String): String {
        if (!url.contains("image.tmdb.org")) return url
        return url.replace("/t/p/original/", "/t/p/w500/")
                  .replace("/t/p/w780/", "/t/p/w500/")
                  .replace("/t/p/w1280/", "/t/p/w500/")
                  .replace("/t/p/w1920/", "/t/p/w500/")
    }

    private fun loadBitmap(url: String): Bitmap? {
        if (url.isBlank()) return null
        var connection: HttpURLConnection? = null
        try {
            // The 5-second limits apply to the connect step and to each read, not to the whole
            // download, so a slow trickle can take longer.
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doInput = true
            // decodeStream returns null for data it cannot decode, which callers treat the same as
            // a failed download.
            return connection.inputStream.use { input -> BitmapFactory.decodeStream(input) }
        } catch (e: Exception) {
            // Any failure, including a malformed URL or an HTTP error status, is logged and
            // becomes null, so a notification is still posted without the image.
            Log.e("FCM", "Failed to load notification image: $url", e)
            return null
        } finally {
            // Disconnect runs on both success and failure paths, releasing the connection whether
            // or not the stream was opened.
            connection?.disconnect()
        }
    }
}

/**
 * Dynamically get the notification accent color based on user's settings.
 * Priority:
 * 1. User's custom accent color (if set)
 * 2. User's verification/auth badge color (if set)
 * 3. LanreLin teal (default)
 */
fun getNotificationColor(context: Context): Int {
    try {
        // Stored blank strings count as unset, so custom "" with verification "#FF0000" gives red.
        val sharedPref = context.getSharedPreferences("user_data_settings", Context.MODE_PRIVATE)
        
        // Try to get custom accent color first
        val customAccentColor = sharedPref.getString("custom_accent_color", null)
            ?.takeIf { it.isNotBlank() }
        
        // Try to get verification/auth badge color
        val verificationColor = sharedPref.getString("verification_color", null)
            ?.takeIf { it.isNotBlank() }
        
        // Use priority: custom > verification > LanreLin teal
        val colorHex = customAccentColor ?: verificationColor ?: "#098999"
        
        // parseColor throws on a malformed stored value such as "teal" or "#12", and the catch
        // below then returns the default.
        return Color.parseColor(colorHex)
    } catch (e: Exception) {
        // Fallback to LanreLin teal if anything fails
        return Color.parseColor("#098999")
    }
}
