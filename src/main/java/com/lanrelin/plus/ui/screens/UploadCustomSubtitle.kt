/*
 * Uploads a user-chosen subtitle file and, on success, saves the returned URL under a key for the
 * current title and installs it as the player's subtitle configuration. Failures only set a status
 * message and leave the current subtitle configuration unchanged.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.SubtitleRepository
import com.lanrelin.plus.repository.SubtitleResult

private suspend fun uploadCustomSubtitle(
    subtitleRepository: SubtitleRepository,
    context: Context,
    uri: Uri,
    movie: TmdbMovie,
    isTvPlayback: Boolean,
    fileName: String,
    currentSeasonState: MutableState<Int>,
    currentEpisodeState: MutableState<Int>,
    subtitleConfigState: MutableState<MediaItem.SubtitleConfiguration?>,
    subtitleStatusMessageState: MutableState<String?>
) {
    // The repository call suspends, so the season and episode below are read after the upload
    // finishes.
    when (val result = subtitleRepository.uploadCustomSubtitleFile(
        context = context,
        uri = uri,
        tmdbId = movie.tmdbID,
        isTv = isTvPlayback
    )) {
        is SubtitleResult.Available -> {
            // The key identifies the title, e.g. TV ID 1399 at season 2, episode 5 gives
            // "tv_1399_s2_e5", a movie with ID 603 gives "movie_603".
            val mediaKey = if (isTvPlayback) {
                "tv_${movie.tmdbID}_s${currentSeasonState.value}_e${currentEpisodeState.value}"
            } else {
                "movie_${movie.tmdbID}"
            }
            // apply() writes in the background, so the stored URL may not be on disk yet when the
            // configuration below is set.
            context.getSharedPreferences("lanrelin_custom_subs", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("custom_sub_$mediaKey", result.url)
                .apply()
            // The returned URL is treated as an English WebVTT track, labelled with the file name
            // and selected by default.
            subtitleConfigState.value = MediaItem.SubtitleConfiguration.Builder(result.url.toUri())
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage("en")
                .setLabel(fileName)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                .build()
        }
        is SubtitleResult.Unavailable -> {
            // The repository's reason is shown to the user in this message.
            subtitleStatusMessageState.value = "Custom subtitle failed: ${result.reason}"
        }
        is SubtitleResult.Error -> {
            subtitleStatusMessageState.value = "Custom subtitle error: ${result.message}"
        }
    }
}
