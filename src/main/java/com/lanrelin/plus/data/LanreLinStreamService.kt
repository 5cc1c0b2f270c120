package com.lanrelin.plus.data

import android.app.Notification
import androidx.core.app.NotificationCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import com.lanrelin.plus.R

/** The stop reason set on a preview download once it holds the media buffer. */
const val MIN_BUFFER_STOP_REASON = 1

/**
 * Runs the stream cache's downloads (LanreLinStreamManager's media3 manager). The manager adds them
 * with foreground = false, so the service runs without a foreground notification or scheduler
 * (the notification below is never shown).
 */
@UnstableApi
class LanreLinStreamService : DownloadService(FOREGROUND_NOTIFICATION_ID_NONE) {
    override fun getDownloadManager(): DownloadManager = LanreLinStreamManager.get(this).media3DownloadManager

    override fun getScheduler(): Scheduler? = null

    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        NotificationCompat.Builder(this, LanreLinDownloadService.DOWNLOAD_CHANNEL_ID).setSmallIcon(R.drawable.ic_cb_download).build()
}
