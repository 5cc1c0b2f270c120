/*
 * Downloads a subtitle from a web URL, saves it locally, and uploads that file through
 * SubtitleRepository. On success it stores the returned URL in shared preferences and publishes a
 * WebVTT SubtitleConfiguration for the player. Progress and failure text goes into
 * subtitleStatusMessage at each stage. currentSeason and currentEpisode are only read, to build
 * the preference key during TV playback.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem.SubtitleConfiguration
import androidx.media3.common.MimeTypes
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.SubtitleRepository
import com.lanrelin.plus.repository.SubtitleResult

internal suspend fun uploadCustomSubtitle(
    customFileName: String,
    subtitleRepository: SubtitleRepository,
    context: Context,
    downloadUrl: String,
    movie: TmdbMovie,
    isTvPlayback: Boolean,
    subtitleStatusMessage: MutableState<String?>,
    currentSeason: MutableState<Int?>,
    currentEpisode: MutableState<Int?>,
    subtitleConfig: MutableState<SubtitleConfiguration?>
) {
    subtitleStatusMessage.value = "Downloading subtitle: $customFileName..."
    // STEP 1: Download the subtitle from its web source and save it locally
    val fileUri = subtitleRepository.downloadAndSaveSubtitleFromWeb(context, downloadUrl, customFileName)
    // A null file means the download failed, so the upload is skipped and the status keeps the
    // failure text.
    if (fileUri == null) {
        subtitleStatusMessage.value = "Subtitle download failed"
        return
    }
    // STEP 2: Upload the local file
    val cacheUri = Uri.fromFile(fileUri)
    when (val uploadResult = subtitleRepository.uploadCustomSubtitleFile(context, cacheUri, movie.tmdbID, isTvPlayback)) {
        is SubtitleResult.Available -> {
            // Remember the custom subtitle URL for this media
            val mediaIdKey = if (isTvPlayback) "tv_${movie.tmdbID}_s${currentSeason.value}_e${currentEpisode.value}" else "movie_${movie.tmdbID}"
            // Key example: TV id 42, season 1, episode 3 gives custom_sub_tv_42_s1_e3, and a movie
            // gives custom_sub_movie_42. A null season or episode becomes the text null in the
            // key.
            context.getSharedPreferences("lanrelin_custom_subs", Context.MODE_PRIVATE)
                .edit()
                .putString("custom_sub_$mediaIdKey", uploadResult.url)
                .apply()
            // The MIME type is fixed to WebVTT whatever the downloaded file was, and the track
            // label is the custom file name.
            subtitleConfig.value = SubtitleConfiguration.Builder(Uri.parse(uploadResult.url))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage("en")
                .setLabel(customFileName)
                .setSelectionFlags(1)
                .setRoleFlags(128)
                .build()
            subtitleStatusMessage.value = "Subtitle Applied: $customFileName"
        }
        is SubtitleResult.Unavailable -> subtitleStatusMessage.value = "Subtitle failed: ${uploadResult.reason}"
        is SubtitleResult.Error -> subtitleStatusMessage.value = "Subtitle error: ${uploadResult.message}"
    }
}
