/*
 * Handles the broadcasts behind the notification buttons and the reminder alarm. The add-to-list
 * action writes through LanreLinRepository in a background coroutine. The remind-later action sets
 * an alarm 30 minutes out that targets this same receiver, and that alarm's action posts a plain
 * notification from the carried title and message. onReceive runs on the main thread, so toasts
 * are shown directly there but posted back through a Handler from the coroutine.
 */
package com.lanrelin.plus.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.lanrelin.plus.R
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.repository.LanreLinRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class NotificationReceiver : BroadcastReceiver() {

    companion object {
        /**
         * LanreLinMessagingService builds its button intents from these constants, so one value
         * serves both sides.
         */
        const val ACTION_ADD_WATCHLIST = "com.lanrelin.plus.ACTION_ADD_WATCHLIST"
        const val ACTION_REMIND_LATER = "com.lanrelin.plus.ACTION_REMIND_LATER"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_ADD_WATCHLIST -> {
                val mediaId = intent.getStringExtra("mediaId")
                val mediaType = intent.getStringExtra("mediaType")
                
                if (!mediaId.isNullOrEmpty() && !mediaType.isNullOrEmpty()) {
                    // Use a coroutine scope to call the suspend function
                    CoroutineScope(Dispatchers.IO).launch {
                        // For example, mediaType "tv" and mediaId "42" give "tv_42". This body
                        // runs on Dispatchers.IO after onReceive has returned.
                        try {
                            // Saved items are keyed as "anime_<id>" or "<mediaType>_<id>"
                            val uniqueKey = if (mediaType == "anime") "anime_$mediaId" else "${mediaType}_$mediaId"
                            
                            val app = context.applicationContext as Application
                            // A new repository is built per tap from the application context; the
                            // saved-ids check reads a single snapshot of the flow before toggling.
                            val repository = LanreLinRepository(NetworkClient.tmdbApi, app)
                            
                            // Watch Later only adds: a title already saved stays saved.
                            if (uniqueKey !in repository.savedIdsFlow().first()) repository.toggleSaved(uniqueKey)

                            // Toasts must run on the main looper. "Added" shows even when the
                            // title was already saved and the toggle was skipped.
                            Handler(context.mainLooper).post {
                                Toast.makeText(context, "Added to My List", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Log.e("NotificationReceiver", "Error adding to list", e)
                            Handler(context.mainLooper).post {
                                // e.message can be null, which displays as "Failed to add: null".
                                Toast.makeText(context, "Failed to add: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } else {
                    Toast.makeText(context, "Invalid media", Toast.LENGTH_SHORT).show()
                }
            }
            ACTION_REMIND_LATER -> {
                val title = intent.getStringExtra("title") ?: "LanreLin Message"
                val message = intent.getStringExtra("message") ?: ""
                val mediaId = intent.getStringExtra("mediaId")
                val poster = intent.getStringExtra("poster")

                Toast.makeText(context, "We'll remind you later", Toast.LENGTH_SHORT).show()

                // as? yields null instead of throwing, and ?.set below then schedules nothing.
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                val laterIntent = Intent(context, NotificationReceiver::class.java).apply {
                    // This literal must match the third branch of the when.
                    action = "com.lanrelin.plus.ACTION_TRIGGER_LATER_PUSH"
                    putExtra("title", title)
                    putExtra("message", message)
                    putExtra("mediaId", mediaId)
                    putExtra("poster", poster)
                }
                // A time-based request code gives each reminder its own PendingIntent; an equal
                // one would make AlarmManager replace the earlier alarm.
                val laterPendingIntent = PendingIntent.getBroadcast(
                    context, 
                    System.currentTimeMillis().toInt(), 
                    laterIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Schedule for 30 minutes later
                val thirtyMinutes = 30 * 60 * 1000L
                // 30 × 60 × 1000 = 1,800,000 ms from now. RTC_WAKEUP wakes the device, and since
                // API 19 set() is inexact, so delivery may come later.
                alarmManager?.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + thirtyMinutes, laterPendingIntent)
            }
            "com.lanrelin.plus.ACTION_TRIGGER_LATER_PUSH" -> {
                // The reminder extras are read, but no notification is shown yet
                val title = intent.getStringExtra("title") ?: "LanreLin Message"
                val message = intent.getStringExtra("message") ?: ""
                val mediaId = intent.getStringExtra("mediaId")
                val poster = intent.getStringExtra("poster")

                val serviceIntent = Intent(context, LanreLinFirebaseService::class.java)
                // Posts the reminder it was given; a tap opens the title.
                val openIntent = Intent(context, com.lanrelin.plus.MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // The id is put under both "media_id" and "mediaId"; no media type is carried,
                    // unlike the messaging service's tap intent.
                    putExtra("media_id", mediaId)
                    putExtra("mediaId", mediaId)
                    putExtra("fromNotification", true)
                }
                // This serves as both the notification id and the request code, so each reminder
                // appears separately.
                val requestCode = System.currentTimeMillis().toInt()
                val pi = PendingIntent.getActivity(context, requestCode, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // Posts on "lanrelin_notifications" with the carried title and message, without
                // buttons or a poster image.
                val notification = NotificationCompat.Builder(context, "lanrelin_notifications")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setColor(getNotificationColor(context))
                    .build()
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(requestCode, notification)
            }
        }
    }
}
