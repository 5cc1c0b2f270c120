package com.lanrelin.plus.data

/**
 * Converts a [CustomSource] to a [PlaybackSource].
 *
 * The contentType is always MOVIE_TV. Every URL builder ignores its arguments
 * and returns the stored primary URL or the matching candidate URL.
 */
fun CustomSource.toPlaybackSource(): PlaybackSource {
    val contentType = PlaybackContentType.MOVIE_TV
    val key = "custom_$id"
    // A null quality leaves the label unchanged; label "Server A" with quality "HD" gives "Server
    // A · HD".
    val displayLabel = label + (quality?.let { " · $it" } ?: "")

    return PlaybackSource(
        contentType = contentType,
        sourceKey = key,
        label = displayLabel,
        buildMovieUrl = { _ -> url },
        buildMovieUrlCandidates = urlCandidates.map { candidate -> { _: String -> candidate } },
        buildTvUrl = { _, _, _ -> url },
        buildTvUrlCandidates = urlCandidates.map { candidate -> { _: String, _: Int, _: Int -> candidate } }
    )
}
