/*
 * Downloads a subtitle file from a web URL and uploads it through the subtitle repository for the
 * current movie or TV title. On success it stores the returned URL and sets it as the player's
 * subtitle track. applySubtitle is a suspend function that reports progress and outcome only by
 * writing subtitleStatusMessage, and it hands the track to the caller through subtitleConfig. The
 * season and episode states are read to build the storage key, so they must hold the episode being
 * played before the call.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.SubtitleRepository
import com.lanrelin.plus.repository.SubtitleResult

class CustomSubtitleApplier(
    private val customFileName: String,
    private val subtitleRepository: SubtitleRepository,
    private val context: Context,
    private val downloadUrl: String,
    private val movie: TmdbMovie,
    private val isTvPlayback: Boolean,
    private val subtitleStatusMessage: MutableState<String>,
    private val currentSeason: MutableState<Int?>,
    private val currentEpisode: MutableState<Int?>,
    private val subtitleConfig: MutableState<MediaItem.SubtitleConfiguration?>
) {
    suspend fun applySubtitle() {
        subtitleStatusMessage.value = "Downloading subtitle: $customFileName..."
            val localFile = subtitleRepository.downloadAndSaveSubtitleFromWeb(context, downloadUrl, customFileName)
            
            // A null file means the download step failed, so the upload is skipped and only the
            // status message changes.
            if (localFile != null) {
                val localUri = Uri.fromFile(localFile)
                
                val result = subtitleRepository.uploadCustomSubtitleFile(context, localUri, movie.tmdbID, isTvPlayback)
                
                when (result) {
                    is SubtitleResult.Available -> {
                        // Example: tmdbID 1399, season 1 and episode 2 give tv_1399_s1_e2, and a
                        // null season or episode is written as the text null. Movies ignore season
                        // and episode.
                        val mediaKey = if (isTvPlayback) "tv_${movie.tmdbID}_s${currentSeason.value}_e${currentEpisode.value}" else "movie_${movie.tmdbID}"
                        val prefs = context.getSharedPreferences("lanrelin_custom_subs", Context.MODE_PRIVATE)
                        // The URL is saved under custom_sub_ plus the media key, so a later upload
                        // for the same title or episode replaces the earlier entry.
                        prefs.edit().putString("custom_sub_$mediaKey", result.url).apply()

                        // The uploaded URL is declared as WebVTT in English, labelled with the
                        // file name, and flagged as the default subtitle track.
                        subtitleConfig.value = MediaItem.SubtitleConfiguration.Builder(android.net.Uri.parse(result.url))
                            .setMimeType(androidx.media3.common.MimeTypes.TEXT_VTT)
                            .setLanguage("en")
                            .setLabel(customFileName)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                            .build()
                        subtitleStatusMessage.value = "Subtitle Applied: $customFileName"
                    }
                    is SubtitleResult.Unavailable -> {
                        subtitleStatusMessage.value = "Subtitle failed: ${result.reason}"
                    }
                    is SubtitleResult.Error -> {
                        subtitleStatusMessage.value = "Subtitle error: ${result.message}"
                    }
                }
            } else {
                subtitleStatusMessage.value = "Subtitle download failed"
            }
    }
}
