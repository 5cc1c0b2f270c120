/*
 * Shows a dialog that looks up a title's download options as soon as it appears, then lists one
 * button per option. remember(movie) resets the result to a resolving placeholder whenever the
 * movie changes. The effect keyed on the same movie then replaces it with the resolver's answer,
 * cancelling any lookup still running for the previous title.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.lanrelin.plus.data.DownloadPreflightResolver
import com.lanrelin.plus.data.PreflightDownloadResult
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.closePosterDownloadModal
import com.lanrelin.plus.viewmodel.downloadPosterOption

// A poster's download: finds the title's streams and their sizes, then downloads the one picked.
@Composable
fun PosterDownloadModal(viewModel: MainViewModel, movie: TmdbMovie) {
    val context = LocalContext.current
    val result = remember(movie) { mutableStateOf(PreflightDownloadResult(isResolving = true)) }
    LaunchedEffect(movie) {
        result.value = DownloadPreflightResolver.resolveDownloadOptions(
            context, movie.tmdbID.toString(), movie.externalIds?.imdbId, movie.displayTitle, isTv = movie.isTv
        )
    }
    val r = result.value
    AlertDialog(
        onDismissRequest = { viewModel.closePosterDownloadModal() },
        title = { Text("Download ${movie.displayTitle}") },
        text = {
            Column {
                when {
                    // The cases are checked in order: resolving first, then an error or no
                    // sources, and only then the options. For example, no error and no sources
                    // shows the fallback text.
                    r.isResolving -> {
                        Text("Finding download sources…")
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    r.errorMessage != null || !r.hasSources -> Text(r.errorMessage ?: "No download sources found.")
                    else -> {
                        // A single option still gets its own button; only the heading changes.
                        Text(if (r.isSingleSource) "Ready to download:" else "Choose a source:")
                        // Each option starts its own download through the view model. The dialog
                        // has no confirm button and closes only through Cancel or dismissal.
                        r.options.forEach { option ->
                            TextButton(onClick = { viewModel.downloadPosterOption(movie, option) }) {
                                Text("Download ${option.qualityLabel} · ${option.sizeLabel}")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { viewModel.closePosterDownloadModal() }) { Text("Cancel") } }
    )
}
