/*
 * Kinds of media a DownloadItem can be tagged with; OTHER covers the rest.
 */
package com.lanrelin.plus.data

enum class DownloadMediaType {
    MOVIE,
    TV_EPISODE,
    ANIME_EPISODE,
    SHORT_DRAMA,
    CLIP,
    OTHER
}
