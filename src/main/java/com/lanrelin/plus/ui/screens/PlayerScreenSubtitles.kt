/*
 * Builds the subtitle controls under the player: a searched list of ready subtitles, an in-app
 * browser over subtitle sites, and a picker for a file on the device. Each path hands
 * subtitleConfig, the state whose label is shown here, to a helper that downloads, uploads or
 * applies the file. Flags held here decide which panel shows. The browser's client is given the
 * states read by the rename dialog, which passes the chosen name and link to
 * CustomSubtitleApplier.
 */
package com.lanrelin.plus.ui.screens

import android.webkit.URLUtil
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import com.lanrelin.plus.data.SubtitleItem
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.LanreLinRepository
import com.lanrelin.plus.repository.SubtitleRepository
import com.lanrelin.plus.ui.components.SubtitleSelectAction
import com.lanrelin.plus.ui.components.SubtitleWebViewClient
import com.lanrelin.plus.ui.components.cancelButtonText
import com.lanrelin.plus.ui.components.closeIcon
import com.lanrelin.plus.ui.components.sanitizeSubFileName
import com.lanrelin.plus.ui.components.saveButtonText
import com.lanrelin.plus.ui.components.subtitleFileNameText
import com.lanrelin.plus.util.SubtitleUrlBuilder
import com.lanrelin.plus.util.getDefaultLanguageName
import com.lanrelin.plus.util.isoCodeFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The Clean HD player's subtitles: SubDL/Wyzie results to pick from, subtitle sites whose download links are
 * saved and uploaded as this title's custom subtitle, and an upload of the user's own file.
 */
@Composable
internal fun PlayerSubtitles(
    repository: LanreLinRepository, movie: TmdbMovie, isTvPlayback: Boolean,
    currentSeason: MutableState<Int?>, currentEpisode: MutableState<Int?>,
    subtitleConfig: MutableState<MediaItem.SubtitleConfiguration?>, languagePreference: String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val subtitleRepository = remember { SubtitleRepository() }
    val title = movie.title ?: movie.name.orEmpty()
    // Season and episode are null for a film, so searches and site URLs are built without them.
    // For a show they follow the player's current state.
    val season = currentSeason.value.takeIf { isTvPlayback }
    val episode = currentEpisode.value.takeIf { isTvPlayback }
    // These flags and strings survive recomposition and are shared with the web client and the
    // dialogs below. Each panel shows only while its flag is true.
    val showSubtitleModal = remember { mutableStateOf(false) }
    val showSubtitleCatModal = remember { mutableStateOf(false) }
    val showRenameSubtitleDialog = remember { mutableStateOf(false) }
    val pendingDownloadUrl = remember { mutableStateOf("") }
    val pendingDownloadFileName = remember { mutableStateOf("") }
    val subtitleStatusMessage = remember { mutableStateOf("") }
    val uploadStatusMessage = remember { mutableStateOf<String?>(null) }
    val nativeSelectedSubtitle = remember { mutableStateOf<String?>(null) }
    // found is null while a search runs and an empty list when nothing matched. The results dialog
    // chooses between a spinner, a message and the list from these cases.
    var found by remember { mutableStateOf<List<SubtitleItem>?>(null) }
    var siteUrl by remember { mutableStateOf("") }

    // No SubDL or Wyzie key is kept anywhere in the app, so both are sent empty (Wyzie is then skipped).
    LaunchedEffect(showSubtitleModal.value, season, episode) {
        // The effect restarts when the dialog opens or closes or the season or episode changes,
        // which cancels any search still running. Closing the dialog just ends it.
        if (!showSubtitleModal.value) return@LaunchedEffect
        // Cleared first so the spinner shows instead of the previous episode's results while the
        // new search runs.
        found = null
        // The language code is derived from the user's language preference by way of its display
        // name.
        found = repository.searchSubtitles(movie.tmdbID.toString(), if (isTvPlayback) "tv" else "movie", season, episode,
            isoCodeFor(getDefaultLanguageName(languagePreference)), subdlApiKey = "", wyzieApiKey = "").subtitles
    }
    // Looks the picked id up in the current results; an id that is no longer present does nothing.
    val onSubtitleSelect: (String) -> Unit = { id ->
        found?.firstOrNull { it.id == id }?.let { item ->
            val ext = URLUtil.guessFileName(item.downloadUrl, null, null).substringAfterLast('.')
            // The extension is the text after the last dot of the name guessed from the link, so a
            // link ending in name.srt gives srt. The download runs on the IO dispatcher, with a
            // file name made from the release name and that extension and cleaned with the title.
            scope.launch(Dispatchers.IO) {
                downloadSubtitle(context, "${item.releaseName}.$ext".sanitizeSubFileName(title), item.downloadUrl, subtitleConfig, nativeSelectedSubtitle)
            }
        }
    }
    // OpenDocument gives null when the user backs out, and then nothing is uploaded.
    val uploadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // The file name is the URI's last path segment after its last slash, so a segment
            // a/b.srt gives b.srt. If the URI has no path segment, custom_sub.srt is used.
            uploadCustomSubtitle(subtitleRepository, context, uri, movie, isTvPlayback, uri.lastPathSegment?.substringAfterLast('/') ?: "custom_sub.srt",
                currentSeason, currentEpisode, subtitleConfig, uploadStatusMessage)
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { showSubtitleModal.value = true }) { Text("Subtitles") }
        // Opening the browser always starts on the first site's search URL; the same button closes
        // the panel if it is already open.
        TextButton(onClick = {
            siteUrl = SubtitleUrlBuilder.buildSubtitleCatSearchUrl(title, isTvPlayback, season, episode)
            showSubtitleCatModal.value = !showSubtitleCatModal.value
        }) { Text("Find online") }
        TextButton(onClick = { uploadLauncher.launch(arrayOf("application/x-subrip", "text/vtt", "text/plain", "*/*")) }) { Text("Upload subtitle") }
    }
    // Shows the label of the applied subtitle, if any. The two status lines below show only when
    // they hold text.
    subtitleConfig.value?.label?.let { Text("Subtitle: $it", color = Color.White) }
    subtitleStatusMessage.value.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.Gray) }
    uploadStatusMessage.value?.let { Text(it, color = Color.Gray) }

    if (showSubtitleCatModal.value) Column(Modifier.fillMaxWidth().height(420.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each site's search URL is rebuilt on every recomposition from the same title and
            // episode, and the tab whose URL equals siteUrl is drawn in white.
            listOf(
                "Subtitle Cat" to SubtitleUrlBuilder.buildSubtitleCatSearchUrl(title, isTvPlayback, season, episode),
                "OpenSubtitles" to SubtitleUrlBuilder.buildOpenSubtitlesSearchUrl(title, isTvPlayback, season, episode),
                "SubDL" to SubtitleUrlBuilder.buildSubDLSearchUrl(title)
            ).forEach { (name, url) ->
                TextButton(onClick = { siteUrl = url }) { Text(name, color = if (url == siteUrl) Color.White else Color.Gray) }
            }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { showSubtitleCatModal.value = false }, content = closeIcon)
        }
        // factory creates the WebView once. update reloads it only when siteUrl differs from the
        // URL stored in the view's tag, so recompositions caused by other state do not reload the
        // page.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // The client gets the pending link, the pending file name and the rename and
                    // panel flags. These are the same states the rename dialog below reads and
                    // writes.
                    webViewClient = SubtitleWebViewClient(title, pendingDownloadUrl, pendingDownloadFileName, showRenameSubtitleDialog, showSubtitleCatModal)
                }
            },
            update = { view -> if (view.tag != siteUrl) { view.tag = siteUrl; view.loadUrl(siteUrl) } },
            modifier = Modifier.fillMaxWidth().weight(1f)
        )
    }

    // Reads found once per recomposition: null draws a spinner, an empty list a message, and
    // otherwise one clickable row per result.
    if (showSubtitleModal.value) AlertDialog(
        onDismissRequest = { showSubtitleModal.value = false },
        confirmButton = { TextButton(onClick = { showSubtitleModal.value = false }) { Text("Close") } },
        title = { Text("Subtitles for $title") },
        text = {
            val list = found
            when {
                list == null -> CircularProgressIndicator()
                list.isEmpty() -> Text("No subtitles found")
                else -> LazyColumn {
                    // Rows are keyed by id, and LazyColumn requires keys to be unique, so ids must
                    // not repeat within one set of results.
                    items(list, key = { it.id }) { item ->
                        Text("${item.releaseName} (${item.language}, ${item.quality})",
                            Modifier.fillMaxWidth().clickable(onClick = SubtitleSelectAction(onSubtitleSelect, item.id, showSubtitleModal)).padding(vertical = 8.dp))
                    }
                }
            }
        }
    )

    // Save closes the dialog first, then builds the applier from the name and link as they stand
    // at that moment. Later edits to the field therefore do not affect the save already running.
    if (showRenameSubtitleDialog.value) AlertDialog(
        onDismissRequest = { showRenameSubtitleDialog.value = false },
        containerColor = Color(0xFF1E1E1E),
        title = { Text("Save subtitle", color = Color.White) },
        text = { OutlinedTextField(pendingDownloadFileName.value, { pendingDownloadFileName.value = it }, label = subtitleFileNameText, singleLine = true) },
        confirmButton = {
            Button(onClick = {
                showRenameSubtitleDialog.value = false
                val applier = CustomSubtitleApplier(pendingDownloadFileName.value, subtitleRepository, context, pendingDownloadUrl.value, movie,
                    isTvPlayback, subtitleStatusMessage, currentSeason, currentEpisode, subtitleConfig)
                scope.launch { applier.applySubtitle() }
            }, colors = ButtonDefaults.buttonColors(containerColor = Color.White), content = saveButtonText)
        },
        dismissButton = { TextButton(onClick = { showRenameSubtitleDialog.value = false }, content = cancelButtonText) }
    )
}
