/*
 * Hands a title picked in a poster's download modal to the shared download manager. The title is
 * queued under a type-prefixed id, the chosen stream is attached to it at once, and then the modal
 * closes and a toast confirms the download.
 */
package com.lanrelin.plus.viewmodel

import android.widget.Toast
import com.lanrelin.plus.data.DownloadMediaType
import com.lanrelin.plus.data.LanreLinDownloadManager
import com.lanrelin.plus.data.ResolvedDownloadOption
import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.flow.update

fun MainViewModel.closePosterDownloadModal() = _uiState.update { it.copy(posterDownloadMovie = null) }

// The chosen stream of a poster's title goes to the download manager; the Downloads screen shows it.
fun MainViewModel.downloadPosterOption(movie: TmdbMovie, option: ResolvedDownloadOption) {
    val type = if (movie.isTv) "tv" else "movie"
    // The id is "tv_" or "movie_" plus the TMDB id, so movie 550 gives "movie_550". markResolved
    // must get this same id to reach the entry that was just queued.
    val id = "${type}_${movie.tmdbID}"
    val manager = LanreLinDownloadManager.get(getApplication())
    manager.queue(id, movie.displayTitle, if (movie.isTv) "TV Show" else "Movie", movie.posterPath?.let { "https://image.tmdb.org/t/p/w342$it" },
        if (movie.isTv) DownloadMediaType.TV_EPISODE else DownloadMediaType.MOVIE, "https://www.themoviedb.org/$type/${movie.tmdbID}")
    manager.markResolved(id, option.streamUrl, null, option.headers)
    closePosterDownloadModal()
    Toast.makeText(getApplication(), "Downloading: ${movie.displayTitle}", Toast.LENGTH_SHORT).show()
}
