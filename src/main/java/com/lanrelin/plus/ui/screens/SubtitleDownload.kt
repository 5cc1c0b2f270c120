/*
 * Downloads a subtitle into the app cache under the given name. On success it publishes an
 * ExoPlayer subtitle configuration and records that name as selected. The blocking call and the
 * file write run on the caller's dispatcher, and only the state updates switch to the main thread.
 * A response outside the 2xx range returns before any state changes, and any exception is
 * swallowed.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem.SubtitleConfiguration
import androidx.media3.common.MimeTypes
import com.lanrelin.plus.data.NetworkClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun downloadSubtitle(
    context: Context,
    name: String,
    url: String,
    subtitleConfig: MutableState<SubtitleConfiguration?>,
    nativeSelectedSubtitle: MutableState<String?>
) {
    try {
        val file = File(context.cacheDir, name)
        val req = Request.Builder().url(url).build()
        // use closes the response even when the early return fires.
        NetworkClient.httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return
            resp.body?.bytes()?.let { file.writeBytes(it) }
        }
        withContext(Dispatchers.Main) {
            val uri = Uri.fromFile(file)
            subtitleConfig.value =
                SubtitleConfiguration.Builder(uri)
                    .setMimeType(
                        when (file.extension.lowercase()) {
                            "vtt" -> MimeTypes.TEXT_VTT
                            "ass" -> MimeTypes.TEXT_SSA
                            "ssa" -> MimeTypes.TEXT_SSA
                            else -> MimeTypes.APPLICATION_SUBRIP
                        }
                    )
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                    .setLabel(name)
                    .build()
            // The selected subtitle is recorded by the same name used for the cache file and the
            // label.
            nativeSelectedSubtitle.value = name
        }
    } catch (e: Exception) {
        // A failed subtitle download leaves the current selection unchanged
    }
}
