/*
 * Supplies the Media3 download manager, a job scheduler and foreground notifications for a
 * background download service. The service calls getForegroundNotification about once a second
 * while it is in the foreground. Each call first posts a separate notification for every active
 * "secret_preview_" download and for every other media download directly through
 * NotificationManager. It then returns one summary notification, which the service shows under
 * FOREGROUND_NOTIFICATION_ID. Notification buttons send broadcasts to DownloadReceiver carrying
 * the download id as the "id" extra.
 */
package com.lanrelin.plus.data

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler
import com.lanrelin.plus.MainActivity
import com.lanrelin.plus.R

/**
 * The second constructor argument is the 1_000 ms interval at which the foreground notification is
 * rebuilt.
 */
@UnstableApi
class LanreLinDownloadService :
    DownloadService(
        FOREGROUND_NOTIFICATION_ID,
        1_000L,
        DOWNLOAD_CHANNEL_ID,
        R.string.download_channel_name,
        R.string.download_channel_description
    ) {
    override fun getDownloadManager(): DownloadManager = LanreLinDownloadManager.get(this).media3DownloadManager

    /**
     * PlatformScheduler uses the platform job scheduler under DOWNLOAD_JOB_ID to restart the
     * service once its download requirements are met again.
     */
    override fun getScheduler(): Scheduler = PlatformScheduler(this, DOWNLOAD_JOB_ID)

    override fun getForegroundNotification(downloads: List<Download>, notMetRequirements: Int): Notification {
        val downloadManager = LanreLinDownloadManager.get(this)
        // Secret previews count only while downloading or queued, so a stopped or restarting
        // preview gets no new notification here.
        val downloadingSecretPreviews = downloads.filter { 
            it.request.id.startsWith("secret_preview_") && (it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_QUEUED)
        }
        
        // Stopped downloads are kept so they can show "Paused" with a Resume button.
        val downloadingMedia = downloads.filter { 
            !it.request.id.startsWith("secret_preview_") && (it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_QUEUED || it.state == Download.STATE_RESTARTING || it.state == Download.STATE_STOPPED)
        }

        val nm = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // 1. Manage Secret Preview Notifications (Individual)
        downloadingSecretPreviews.forEach { download ->
            runCatching {
                val notificationId = download.request.id.hashCode()
                // Strips both prefixes and turns underscores into spaces, for example
                // "secret_preview_tv_some_show" becomes "some show".
                val title = download.request.id.replace("secret_preview_movie_", "").replace("secret_preview_tv_", "").replace("_", " ")
                
                val openIntent = Intent(this, MainActivity::class.java).apply { 
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP 
                }
                val openPi = PendingIntent.getActivity(this, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                
                val stopIntent = Intent(this, com.lanrelin.plus.data.DownloadReceiver::class.java).apply {
                    action = "com.lanrelin.plus.ACTION_STOP_SECRET_PREVIEW"
                    putExtra("id", download.request.id)
                }
                // Request codes are offset (+2 here, +1 for cancel) because PendingIntent matching
                // ignores extras. Two broadcasts with the same action and request code would share
                // one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the earlier "id".
                val stopPi = PendingIntent.getBroadcast(this, notificationId + 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                val noti = NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("LanreLin Engine")
                    .setContentText("Buffering: $title")
                    .setContentIntent(openPi)
                    .addAction(R.drawable.ic_cb_download, "Stop", stopPi)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .build()
                nm.notify(notificationId, noti)
            }
        }

        // 2. Manage Individual Movie Notifications
        downloadingMedia.forEach { download ->
            runCatching {
                // The title falls back from the tracked item, to the catalog title, to the id
                // itself. replace removes "movie_" and "tv_" anywhere in the id, so "tv_my_show"
                // shows as "my show".
                val item = downloadManager.downloads.value.find { it.id == download.request.id }
                val title = item?.title 
                    ?: downloadManager.getCatalogItemTitle(download.request.id) 
                    ?: download.request.id.replace("movie_", "").replace("tv_", "").replace("_", " ")
                // Media3 reports an unknown percentage as a negative value, which the clamp turns
                // into 0.
                val progress = item?.percentDownloaded
                    ?.toInt()
                    ?.coerceIn(0, 100)
                    ?: download.percentDownloaded.toInt().coerceIn(0, 100)
                
                val notificationId = download.request.id.hashCode()

                val openIntent = Intent(this, MainActivity::class.java).apply {
                    data = Uri.parse("cinebetaplus://downloads")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                val openPi = PendingIntent.getActivity(this, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                val noti = NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_cb_download)
                    .setContentTitle(title)
                    .setContentText(
                        if (download.state == Download.STATE_STOPPED) "Paused"
                        else "$progress% downloaded"
                    )
                    .setContentIntent(openPi)
                    .setProgress(100, progress, download.state == Download.STATE_QUEUED)
                    .setOngoing(download.state == Download.STATE_DOWNLOADING)
                    .setOnlyAlertOnce(true)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                // Queued and restarting downloads get neither Pause nor Resume, only Stop.
                if (download.state == Download.STATE_DOWNLOADING) {
                    val pauseIntent = Intent(this, com.lanrelin.plus.data.DownloadReceiver::class.java).apply {
                        action = "com.lanrelin.plus.ACTION_PAUSE"
                        putExtra("id", download.request.id)
                    }
                    // This reuses notificationId without clashing with openPi, since one is an
                    // activity PendingIntent and the other a broadcast.
                    val pausePi = PendingIntent.getBroadcast(this, notificationId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    noti.addAction(R.drawable.ic_cb_download, "Pause", pausePi)
                } else if (download.state == Download.STATE_STOPPED) {
                    val resumeIntent = Intent(this, com.lanrelin.plus.data.DownloadReceiver::class.java).apply {
                        action = "com.lanrelin.plus.ACTION_RESUME"
                        putExtra("id", download.request.id)
                    }
                    val resumePi = PendingIntent.getBroadcast(this, notificationId, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    noti.addAction(R.drawable.ic_cb_download, "Resume", resumePi)
                }

                val cancelIntent = Intent(this, com.lanrelin.plus.data.DownloadReceiver::class.java).apply {
                    action = "com.lanrelin.plus.ACTION_CANCEL"
                    putExtra("id", download.request.id)
                }
                val cancelPi = PendingIntent.getBroadcast(this, notificationId + 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                noti.addAction(R.drawable.ic_cb_download, "Stop", cancelPi)

                nm.notify(notificationId, noti.build())
            }
        }

        // Only running, non-preview downloads keep the summary notification ongoing.
        val activeDownloadingCount = downloads.count { !it.request.id.startsWith("secret_preview_") && it.state == Download.STATE_DOWNLOADING }
        
        // 3. MASTER NOTIFICATION
        val snapshot = downloadManager.downloads.value
        val activeIds = downloadingMedia.map { it.request.id }
        // Secret previews never reach the summary because downloadingMedia excludes them. Active
        // downloads missing from the snapshot are left out of the average.
        val masterItems = snapshot.filter { it.id in activeIds }
        
        // This is a plain mean of the matched items, so two items at 40% and 80% give 60%. With no
        // match it is 0.
        val avgProgress = if (masterItems.isNotEmpty()) {
            masterItems.sumOf { it.percentDownloaded.toDouble() } / masterItems.size
        } else 0.0
        val masterProgress = avgProgress.toInt().coerceIn(0, 100)

        // The count comes from downloadingMedia, but a single item's name comes from the snapshot,
        // so an untracked single download reads "Downloading: Video".
        val masterTitle = if (downloadingMedia.size == 1) {
            val activeItem = masterItems.getOrNull(0)
            "Downloading: ${activeItem?.title ?: "Video"}"
        } else if (downloadingMedia.size > 1) {
            "Downloading ${downloadingMedia.size} videos"
        } else {
            "LanreLin downloads"
        }

        val masterOpenIntent = Intent(this, MainActivity::class.java).apply {
            data = Uri.parse("cinebetaplus://downloads")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The summary's open intent uses request code 0.
        val masterPi = PendingIntent.getActivity(this, 0, masterOpenIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_cb_download)
            .setContentTitle(masterTitle)
            .setContentText(
                when {
                    // Unmet requirements take precedence over progress text, even while downloads
                    // are listed.
                    notMetRequirements != 0 -> "Waiting for network"
                    downloadingMedia.isNotEmpty() -> "$masterProgress% downloaded"
                    else -> "LanreLin Running"
                }
            )
            .setContentIntent(masterPi)
            .setOnlyAlertOnce(true)
            .setOngoing(activeDownloadingCount > 0)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setProgress(100, masterProgress, false)
            .build()
    }

    /**
     * DOWNLOAD_CHANNEL_ID is passed to the base service and used by every builder here, so all
     * these notifications share one channel.
     */
    companion object {
        const val DOWNLOAD_CHANNEL_ID = "lanrelin_downloads"
        private const val FOREGROUND_NOTIFICATION_ID = 4301
        private const val DOWNLOAD_JOB_ID = 4302
    }
}
