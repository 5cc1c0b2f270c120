/*
 * Loads and plays short-drama episodes and handles their comments and ratings. episodesFor returns
 * a drama's episode list, either from shortDramaEpisodesCache or by fetching and caching it.
 * loadShortDramaEpisode uses that list to find one episode's video by source, then records the
 * episode in the recently-watched, progress and continue-watching state in a single update. Each
 * successful comment, like or rating change reloads the comments and the rating through
 * loadShortDramaComments.
 */
package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.DramaBoxEpisode
import com.lanrelin.plus.data.ReelShortEpisode
import com.lanrelin.plus.data.ShortDramaComment
import com.lanrelin.plus.data.ShortDramaCommentResponse
import com.lanrelin.plus.data.ShortDramaRating
import com.lanrelin.plus.data.ShortDramaVideo
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.isCustomShortDrama
import java.util.WeakHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The episode list of a drama, from the cache or fetched once (custom dramas carry their own).
private suspend fun MainViewModel.episodesFor(source: String, dramaId: String, title: String): List<Any> {
    // An empty cached list counts as a miss and is fetched again.
    _uiState.value.shortDramaEpisodesCache[dramaId]?.takeIf { it.isNotEmpty() }?.let { return it }
    val episodes: List<Any> = if (isCustomShortDrama(source, dramaId)) {
        // Custom dramas take their episodes from the item already held in state. They are wrapped
        // as DramaBoxEpisode so the video lookup below can match them by episodeNumber.
        findDramaInState(source, dramaId)?.episodes.orEmpty().map { DramaBoxEpisode(it.episodeId, it.episodeNumber, dramaId, it.videoUrl) }
    } else {
        val (list, fallback) = loadEpisodesDeferred(source, dramaId, title, _uiState.value.shortDramaLanguage)
        // The fallback flag is set on each fetch, and loadShortDramaEpisode reads it to choose the
        // request language.
        _uiState.update { it.copy(shortDramaUsingFallback = fallback) }
        list.orEmpty()
    }
    // Only non-empty lists are cached, so a fetch that found nothing is tried again on the next
    // call.
    if (episodes.isNotEmpty()) _uiState.update { it.copy(shortDramaEpisodesCache = it.shortDramaEpisodesCache + (dramaId to episodes)) }
    return episodes
}

// The episode load in flight for each view model, so a newly picked episode can cancel the previous one's.
private val shortDramaEpisodeJobs = WeakHashMap<MainViewModel, Job>()

// Loads the video of one episode for the vertical player and records it as watched.
fun MainViewModel.loadShortDramaEpisode(source: String, dramaId: String, title: String, episode: Int) {
    _uiState.update { it.copy(shortDramaCurrentVideo = null, shortDramaError = null) }
    // Cancelling the previous load stops a slow earlier episode from overwriting the one just
    // picked. The weak key lets the entry of a discarded view model be collected.
    shortDramaEpisodeJobs.remove(this)?.cancel()
    shortDramaEpisodeJobs[this] = viewModelScope.launch {
        val episodes = episodesFor(source, dramaId, title)
        // When the episode list came from the fallback, the video is requested in English as well.
        val lang = if (_uiState.value.shortDramaUsingFallback) "en" else _uiState.value.shortDramaLanguage
        val video: ShortDramaVideo? = when {
            isCustomShortDrama(source, dramaId) -> episodes.filterIsInstance<DramaBoxEpisode>().firstOrNull { it.episodeNumber == episode }
                ?.playUrl?.takeIf { it.isNotBlank() }?.let { ShortDramaVideo(it, episode = episode) }
            source == "reelshort" -> {
                val chapterId = episodes.filterIsInstance<ReelShortEpisode>().firstOrNull { it.episode == episode }?.chapterId
                // An episode missing from the list passes an empty chapter id, and the repository
                // call is still made.
                shortDramaRepository.fetchReelShortVideo(dramaId, title, episode, chapterId ?: "", lang)
            }
            else -> episodes.filterIsInstance<DramaBoxEpisode>().firstOrNull { it.episodeNumber == episode }
                ?.let { shortDramaRepository.fetchDramaboxVideo(it.episodeId) }
        }
        val drama = findDramaInState(source, dramaId)
        // Progress uses the fetched list's size, or else the drama's chapterCount. For example,
        // episode 3 of 12 stores 0.25. With neither, total is 0 and no progress is recorded.
        val total = episodes.size.takeIf { it > 0 } ?: drama?.chapterCount ?: 0
        // A load cancelled by a newer pick stops here, before it writes its episode into state.
        ensureActive()
        _uiState.update { s ->
            s.copy(
                shortDramaEpisodes = episodes,
                shortDramaCurrentVideo = video,
                shortDramaError = if (video == null) "This episode could not be loaded." else null,
                shortDramaRecentlyWatched = s.shortDramaRecentlyWatched + (dramaId to episode),
                shortDramaWatchProgress = if (total > 0) s.shortDramaWatchProgress + ("${source}_$dramaId" to (episode.toFloat() / total).coerceAtMost(1f)) else s.shortDramaWatchProgress,
                shortDramaContinueWatching = if (drama != null) listOf(drama) + s.shortDramaContinueWatching.filterNot { it.id == dramaId && it.source == source } else s.shortDramaContinueWatching
            )
        }
        // Only a video that loaded is recorded on the server, and only for a signed-in user.
        if (video != null && UserDataStore.isLoggedIn) shortDramaRepository.addRecentlyWatched(source, dramaId, episode)
    }
}

// Moves the player to another episode of the same drama without adding a back step.
fun MainViewModel.switchShortDramaEpisode(episode: Int) {
    // Does nothing unless the short-drama player is the current screen. Episodes below 1 are
    // ignored, and larger numbers are not checked here.
    val current = _uiState.value.currentScreen as? Screen.ShortDramaPlayer ?: return
    if (episode < 1) return
    _uiState.update { it.copy(currentScreen = current.copy(episode = episode)) }
}

fun MainViewModel.setShortDramaAutoPlay(on: Boolean) = _uiState.update { it.copy(shortDramaAutoPlay = on) }
fun MainViewModel.setShortDramaPlaybackSpeed(speed: Float) = _uiState.update { it.copy(shortDramaPlaybackSpeed = speed) }
fun MainViewModel.showShortDramaComments(show: Boolean) = _uiState.update { it.copy(showShortDramaCommentsModal = show) }

// ─── Comments and ratings ───
fun MainViewModel.loadShortDramaComments(dramaId: String, source: String) {
    viewModelScope.launch {
        // A network or parse failure gives null and leaves the stored comments as they were. The
        // liked ids are replaced with this reply's set, not merged into the old one.
        val reply = runCatching { Gson().fromJson(ApiClient.getShortDramaComments(dramaId, source), ShortDramaCommentResponse::class.java) }.getOrNull()
        if (reply != null) _uiState.update {
            it.copy(
                shortDramaComments = it.shortDramaComments + (dramaId to reply.comments.orEmpty()),
                shortDramaLikedCommentIds = reply.likedCommentIds.orEmpty().toSet()
            )
        }
        // A failed or unparsable rating leaves the stored rating for this drama unchanged.
        val rating = runCatching {
            Gson().fromJson(ApiClient.request("short_drama_ratings.php", "GET", mapOf("drama_id" to dramaId, "source" to source), bypassCache = true), ShortDramaRating::class.java)
        }.getOrNull()
        if (rating != null) _uiState.update { it.copy(shortDramaRatings = it.shortDramaRatings + (dramaId to rating)) }
    }
}

/** Returns false (and sends nothing) for an empty comment without an attachment. */
fun MainViewModel.postShortDramaComment(dramaId: String, source: String, text: String, parentId: Int? = null, imageUrl: String? = null, attachmentType: String? = null): Boolean {
    // A blank text with an image still posts, and the trimmed text sent is then empty.
    if (text.isBlank() && imageUrl == null) return false
    viewModelScope.launch {
        if (shortDramaRepository.postComment(dramaId, source, text.trim(), parentId, imageUrl, attachmentType)) loadShortDramaComments(dramaId, source)
        else _uiState.update { it.copy(shortDramaNotice = "Your comment could not be posted.") }
    }
    // true means only that the post was started. A failed post shows later through
    // shortDramaNotice.
    return true
}

fun MainViewModel.editShortDramaComment(comment: ShortDramaComment, text: String, dramaId: String, source: String) {
    if (text.isBlank()) return
    viewModelScope.launch { if (shortDramaRepository.editComment(comment.id, text.trim())) loadShortDramaComments(dramaId, source) }
}

fun MainViewModel.deleteShortDramaComment(comment: ShortDramaComment, dramaId: String, source: String) {
    viewModelScope.launch { if (shortDramaRepository.deleteComment(comment.id)) loadShortDramaComments(dramaId, source) }
}

fun MainViewModel.toggleShortDramaCommentLike(comment: ShortDramaComment, dramaId: String, source: String) {
    // Whether to like or unlike is decided from the liked ids of the last comment load.
    val liked = comment.id in _uiState.value.shortDramaLikedCommentIds
    viewModelScope.launch {
        val ok = if (liked) shortDramaRepository.unlikeComment(comment.id) else shortDramaRepository.likeComment(comment.id)
        if (ok) loadShortDramaComments(dramaId, source)
    }
}

fun MainViewModel.rateShortDrama(source: String, dramaId: String, stars: Int) {
    viewModelScope.launch { if (shortDramaRepository.rateDrama(source, dramaId, stars)) loadShortDramaComments(dramaId, source) }
}
