/*
 * Turns each incoming Firebase Cloud Messaging data payload into one posted notification.
 * onMessageReceived picks a display title and a routing media type, then hands them to
 * showNotification. showNotification registers a channel, builds the tap intent and up to two
 * buttons, and may swap in a poster picture. The "Later" and "Watch Later" buttons send broadcasts
 * that NotificationReceiver handles, while the tap and the other buttons open MainActivity. One
 * time-based request code per message is both the notification id and the base for its
 * pending-intent request codes.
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
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL

/**
 * Builds notifications only from the message's data map. Missing keys get defaults, so a payload
 * with no fields still shows a "LanreLin Sports" notification with an empty body.
 */
open class LanreLinMessagingService : FirebaseMessagingService() {

    /**
     * Only defers to the superclass; the token is not stored or sent anywhere here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Read the data payload
        val data = remoteMessage.data
        val title = data["title"] ?: "LanreLin Sports"
        val body = data["body"] ?: ""
        val mediaId = data["mediaId"]
        val mediaType = data["mediaType"] ?: "movie"
        val type = data["type"]
        val fromUser = data["fromUser"]
        val poster = data["poster"]
        // "match_id" wins when both spellings are present, and either one makes the message a
        // match alert below.
        val matchId = data["match_id"] ?: data["matchId"]

        val isMatchLive = data["type"] == "match_live" || matchId != null
        // Branch order sets precedence: "collab_invite" beats a match id, and a match id beats the
        // social wording. For example, type "reply" with fromUser "u1" shows "u1 replied to you",
        // but the same payload with a "matchId" shows "⚽ Live Match Alert: " plus the title.
        val displayTitle = when {
            type == "collab_invite" -> "👥 $title"
            isMatchLive -> "⚽ Live Match Alert: $title"
            !fromUser.isNullOrBlank() && type != null -> {
                when (type) {
                    "reply" -> "$fromUser replied to you"
                    "mention" -> "$fromUser mentioned you"
                    "like" -> "$fromUser liked your comment"
                    "all_mention" -> "LanreLin"
                    else -> title
                }
            }
            else -> title
        }
        // showNotification routes on this parameter alone, so a collab invite is signalled by
        // replacing the media type, which otherwise defaults to "movie".
        val resolvedMediaType = if (type == "collab_invite") "collab_invite" else mediaType

        showNotification(displayTitle, body, mediaId, resolvedMediaType, poster, matchId)
    }

    /**
     * The mediaType argument picks the behaviour. "system_message" uses the announcements channel
     * and offers Read and Later. "collab_invite" opens the library. Anything else carries media
     * and match ids and offers Watch Now and Watch Later when a media id is present.
     */
    private fun showNotification(
        title: String,
        message: String,
        mediaId: String?,
        mediaType: String,
        poster: String?,
        matchId: String? = null
    ) {
        val isSystemMessage = mediaType == "system_message"
        val channelId = if (isSystemMessage) "lanrelin_announcements" else "lanrelin_notifications"

        val context = applicationContext
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Ensure the channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every message; re-creating an existing channel ID does not reset
            // settings the user has changed on it.
            val channel = NotificationChannel(
                channelId,
                if (isSystemMessage) "LanreLin Announcements" else "LanreLin Updates",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = if (isSystemMessage) "Product updates and announcements from LanreLin" else "Notifications about new content and social activity"
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Deep link when tapping notification
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK drops
            // the existing task so MainActivity starts fresh with these extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (isSystemMessage) {
                putExtra("screen", "messages")
                putExtra("notification_type", "system_message")
                putExtra("type", "system_message")
            } else if (mediaType == "collab_invite") {
                // Deep link to Library > Collaboration tab
                putExtra("screen", "library")
            } else {
                putExtra("mediaId", mediaId)
                putExtra("mediaType", mediaType)
                putExtra("matchId", matchId)
                // false marks a plain tap, whereas the Watch Now button sends true.
                putExtra("autoPlay", false)
            }
            putExtra("fromNotification", true)
        }

        // Milliseconds cut to Int keep only the low 32 bits and may be negative. As the
        // notification id, this makes each message a separate notification. As a request code, it
        // keeps this message's pending intents apart from earlier ones, whose extras
        // FLAG_UPDATE_CURRENT would otherwise overwrite.
        val requestCode = System.currentTimeMillis().toInt()

        // FLAG_IMMUTABLE stops the sender from altering these extras; apps targeting Android 12 or
        // later must declare mutability.
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val iconRes = R.drawable.ic_notification_icon
        var builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(iconRes)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setColor(getNotificationColor(context))
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))

        if (isSystemMessage) {
            // Action 1: READ
            val readIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("screen", "messages")
                putExtra("notification_type", "system_message")
                putExtra("type", "system_message")
                putExtra("fromNotification", true)
            }
            // The +1 offset matters because the Read intent equals the tap intent under
            // Intent.filterEquals (same component, no action, extras ignored); with one request
            // code they would become one PendingIntent.
            val readPendingIntent = PendingIntent.getActivity(
                context, requestCode + 1, readIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Action 2: LATER
            val laterIntent = Intent(context, NotificationReceiver::class.java).apply {
                // NotificationReceiver answers this action by scheduling a reminder, which is why
                // the title and message travel with it.
                action = NotificationReceiver.ACTION_REMIND_LATER
                putExtra("title", title)
                putExtra("message", message)
                putExtra("mediaId", mediaId)
                putExtra("mediaType", "system_message")
                putExtra("poster", poster)
            }
            val laterPendingIntent = PendingIntent.getBroadcast(
                context, requestCode + 2, laterIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            builder.addAction(0, "Read", readPendingIntent)
                   .addAction(0, "Later", laterPendingIntent)
        } else {
            // A non-system message without a media id gets no buttons, only the tap intent.
            if (!mediaId.isNullOrBlank()) {
                // Action 1: WATCH NOW
                val watchIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra("mediaId", mediaId)
                    putExtra("mediaType", mediaType)
                    putExtra("autoPlay", true)
                    putExtra("fromNotification", true)
                }
                val watchPendingIntent = PendingIntent.getActivity(
                    context, requestCode + 1, watchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Action 2: WATCH LATER
                val watchLaterIntent = Intent(context, NotificationReceiver::class.java).apply {
                    // The receiver builds the saved-list key from these two extras and rejects the
                    // tap if either is empty.
                    action = NotificationReceiver.ACTION_ADD_WATCHLIST
                    putExtra("mediaId", mediaId)
                    putExtra("mediaType", mediaType)
                }
                val watchLaterPendingIntent = PendingIntent.getBroadcast(
                    context, requestCode + 2, watchLaterIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                builder.addAction(0, "Watch Now", watchPendingIntent)
                       .addAction(0, "Watch Later", watchLaterPendingIntent)
            }
        }

        // A loaded poster replaces both the launcher large icon and the BigTextStyle set above,
        // with the message moved into the summary text. If loading fails, the text-only
        // notification is posted.
        if (!poster.isNullOrEmpty()) {
            val shrunkPoster = shrinkTmdbUrl(poster)
            // This blocks the calling thread, with connect and read each bounded at 5 seconds;
            // Firebase calls onMessageReceived off the main thread.
            val bmp = loadBitmap(shrunkPoster)
            if (bmp != null) {
                builder.setLargeIcon(bmp)
                    .setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bmp)
                            .setSummaryText(message)
                    )
            }
        }

        notificationManager.notify(requestCode, builder.build())
    }

    /**
     * Only image.tmdb.org URLs in the four listed sizes change. For example,
     * ".../t/p/original/x.jpg" becomes ".../t/p/w500/x.jpg", while other hosts and sizes such as
     * w342 pass through.
     */
    private fun shrinkTmdbUrl(url: String): String {
        if (!url.contains("image.tmdb.org")) return url
        return url
            .replace("/t/p/original/", "/t/p/w500/")
            .replace("/t/p/w780/", "/t/p/w500/")
            .replace("/t/p/w1280/", "/t/p/w500/")
            .replace("/t/p/w1920/", "/t/p/w500/")
    }

    /**
     * Returns null for a blank URL, for any exception (including a non-HTTP scheme failing the
     * HttpURLConnection cast), and when BitmapFactory cannot decode the bytes.
     */
    private fun loadBitmap(url: String): Bitmap? {
        if (url.isBlank()) return null
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doInput = true
            try {
                val stream = connection.inputStream
                // use closes the stream, and the finally block disconnects whether decoding
                // succeeds or throws.
                stream.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e("FCM", "Failed to load notification image: $url", e)
            null
        }
    }
}
