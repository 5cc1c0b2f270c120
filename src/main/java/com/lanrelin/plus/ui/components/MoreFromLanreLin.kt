/*
 * Offers similar titles from the player. A header button shows how many there are, and a
 * separately built dialog shows them as a sideways-scrolling row of posters. Both take the same
 * list. Opening the dialog, closing it and acting on a pick are all left to the callers' onClick,
 * onDismiss and onSelectMovie.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.TmdbMovie

/** The player's top-bar button that opens the similar titles. */
@Composable
fun MoreFromLanreLinHeaderButton(similarMovies: List<TmdbMovie>, onClick: () -> Unit) {
    // The count is the full list size, so 12 similar titles read "More (12)", and an empty list
    // still shows "More (0)".
    TextButton(onClick = onClick) { Text("More (${similarMovies.size})", color = Color.White) }
}

/** The similar titles as a row of posters; picking one hands it to [onSelectMovie]. */
@Composable
fun MoreFromLanreLinDialog(similarMovies: List<TmdbMovie>, onDismiss: () -> Unit, onSelectMovie: (TmdbMovie) -> Unit, primaryColor: Color) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close", color = primaryColor) } },
        title = { Text("More from LanreLin+") },
        text = {
            LazyRow {
                // watchlistKey is the item key, so it must be unique within the list or LazyRow
                // rejects the duplicate.
                items(similarMovies, key = { it.watchlistKey }) { movie ->
                    Column(Modifier.width(110.dp).padding(4.dp).clickable { onSelectMovie(movie) }) {
                        // A null posterPath gives a null model rather than a broken URL, and the
                        // path is appended as is, so it must carry its own leading slash.
                        AsyncImage(model = movie.posterPath?.let { "https://image.tmdb.org/t/p/w185$it" }, contentDescription = movie.displayTitle, modifier = Modifier.size(100.dp, 150.dp))
                        Text(movie.displayTitle, maxLines = 2)
                    }
                }
            }
        }
    )
}
