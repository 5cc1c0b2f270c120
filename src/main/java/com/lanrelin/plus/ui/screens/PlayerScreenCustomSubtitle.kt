/*
 * Uploads a user-picked subtitle file through the repository. On success it stores the returned
 * URL in private preferences, keyed to the current movie or episode, and builds a Media3 WebVTT
 * subtitle configuration from it. On failure it only sets a status message.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.SubtitleRepository
import com.lanrelin.plus.repository.SubtitleResult

internal suspend fun uploadCustomSubtitle(
    subtitleRepository: SubtitleRepository,
    context: Context, uri: Uri, movie: TmdbMovie, isTvPlayback: Boolean, fileName: String,
    currentSeason: MutableState<Int?>, currentEpisode: MutableState<Int?>, subtitleConfig: MutableState<MediaItem.SubtitleConfiguration?>, subtitleStatusMessage: MutableState<String?>
) {
    when (val result = subtitleRepository.uploadCustomSubtitleFile(context, uri, movie.tmdbID, isTvPlayback)) {
        is SubtitleResult.Available -> {
            // For TV the key includes season and episode: tmdbID 42, season 2 and episode 5 give
            // tv_42_s2_e5. A null season or episode is written as the text null.
            val mediaKey = if (isTvPlayback) {
                "tv_${movie.tmdbID}_s${currentSeason.value}_e${currentEpisode.value}"
            } else {
                "movie_${movie.tmdbID}"
            }
            val prefs = context.getSharedPreferences("lanrelin_custom_subs", Context.MODE_PRIVATE)
            prefs.edit().putString("custom_sub_$mediaKey", result.url).apply()
            
            // On success, assigning this state is the only output, and the subtitle is labelled
            // with the picked file name.
            subtitleConfig.value = MediaItem.SubtitleConfiguration.Builder(Uri.parse(result.url))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage("en")
                .setLabel(fileName)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                .build()
        }
        is SubtitleResult.Unavailable -> subtitleStatusMessage.value = "Custom subtitle failed: ${result.reason}"
        is SubtitleResult.Error -> subtitleStatusMessage.value = "Custom subtitle error: ${result.message}"
    }
}
