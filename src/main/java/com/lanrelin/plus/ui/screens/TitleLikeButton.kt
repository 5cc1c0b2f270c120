/*
 * Shows a like toggle for one title together with its like count, backed by
 * LanreLinLikesRepository; the state is fetched on entry and replaced by each toggle's reply.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.lanrelin.plus.data.LanreLinLikesRepository
import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.launch

/** Like or unlike a title on LanreLin+ (lanrelin_likes.php), with how many users like it. */
@Composable
fun TitleLikeButton(movie: TmdbMovie) {
    val repository = remember { LanreLinLikesRepository() }
    val id = movie.tmdbID.toString()
    val type = if (movie.isTv) "tv" else "movie"
    // Pair of liked flag and count, reset to (false, 0) whenever the title changes; failed calls
    // leave it as it was.
    val likes = remember(id, type) { mutableStateOf(false to 0) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(id, type) { repository.check(id, type).onSuccess { likes.value = it } }
    val (liked, count) = likes.value
    // A tap sends the opposite of what is shown and, on success, flips the flag and takes the
    // count the call returns.
    OutlinedButton(onClick = {
        scope.launch { (if (liked) repository.unlike(id, type) else repository.like(id, type)).onSuccess { likes.value = !liked to it } }
    }) { Text("${if (liked) "Liked" else "Like"} · $count") }
}
