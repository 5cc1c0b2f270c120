/*
 * Builds the player source list from the sources held by ServerLoader plus one generated movie/TV
 * source per user custom domain. Each source holds lambdas that turn a media id, and for TV a
 * season and episode, into URLs, with candidate lists giving alternate paths.
 */
package com.lanrelin.plus.data

import java.util.Locale

data class PlaybackSource(
    val contentType: PlaybackContentType,
    val id: String,
    val label: String,
    val movieUrl: (String) -> String,
    val movieUrlCandidates: List<(String) -> String> = emptyList(),
    val tvUrl: (String, Int, Int) -> String = { _, _, _ -> "" },
    val tvUrlCandidates: List<(String, Int, Int) -> String> = emptyList(),
) {
    // Computed on each read and always false, whatever the fields hold.
    val isFocusMode: Boolean get() = false
}

fun getPlayerSources(): List<PlaybackSource> {
    val baseSources = ServerLoader.currentSources
    val customDomains = UserDataStore.userCustomServers.toList()
    // With no custom domains the base list is returned unchanged.
    if (customDomains.isEmpty()) return baseSources
    return baseSources + customDomains.map { domain ->
        val cleanDomain = domain.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .removePrefix("www.")
            .trimEnd('/')
        val displayName = cleanDomain
            .removeSuffix(".com")
            .removeSuffix(".org")
            .removeSuffix(".ws")
            .removeSuffix(".xyz")
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
        // Every custom source is typed MOVIE_TV, so the anime filter below never selects one.
        PlaybackSource(
            contentType = PlaybackContentType.MOVIE_TV,
            id = "user_custom_$cleanDomain",
            label = "Custom ($displayName)",
            movieUrl = { id -> "https://$cleanDomain/embed/movie/$id" },
            movieUrlCandidates = listOf(
                { id -> "https://$cleanDomain/embed/movie/$id" },
                { id -> "https://$cleanDomain/movie/$id" },
                { id -> "https://$cleanDomain/v/$id" }
            ),
            tvUrl = { id, season, episode -> "https://$cleanDomain/embed/tv/$id/$season/$episode" },
            tvUrlCandidates = listOf(
                { id, season, episode -> "https://$cleanDomain/embed/tv/$id/$season/$episode" },
                { id, season, episode -> "https://$cleanDomain/tv/$id/$season/$episode" }
            )
        )
    }
}

fun getMovieTvPlayerSources(): List<PlaybackSource> = getPlayerSources()

/**
 * If any source is ANIME, only those are returned; otherwise the full combined list is returned,
 * built again by a second call.
 */
fun getAnimePlayerSources(): List<PlaybackSource> {
    val sources = getPlayerSources()
    val animeSources = sources.filter { it.contentType == PlaybackContentType.ANIME }
    // Fall back to every source when none is marked as anime
    return animeSources.ifEmpty { getPlayerSources() }
}
