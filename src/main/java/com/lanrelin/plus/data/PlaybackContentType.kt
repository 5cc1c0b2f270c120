/*
 * Lists the two content kinds a playback source can serve.
 */
package com.lanrelin.plus.data

enum class PlaybackContentType {
    MOVIE_TV,
    ANIME
}
