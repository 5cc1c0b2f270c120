/*
 * Turns broadcast intents into download manager calls, chosen by the intent action and its "id"
 * extra; browser and normal variants of pause, resume and cancel reach the same call, and unknown
 * actions do nothing.
 */
package com.lanrelin.plus.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val repo = LanreLinDownloadManager.get(context)
        // A missing id ends handling before the action is read.
        val id = intent.getStringExtra("id") ?: return
        when (intent.action) {
            "com.lanrelin.plus.ACTION_PAUSE",
            "com.lanrelin.plus.ACTION_BROWSER_PAUSE" -> repo.pause(id)
            "com.lanrelin.plus.ACTION_RESUME",
            "com.lanrelin.plus.ACTION_BROWSER_RESUME" -> repo.resume(id)
            "com.lanrelin.plus.ACTION_CANCEL",
            "com.lanrelin.plus.ACTION_BROWSER_CANCEL" -> repo.remove(id)
            "com.lanrelin.plus.ACTION_STOP_SECRET_PREVIEW" -> repo.purgeSecretPreviewCache(id)
        }
    }
}
