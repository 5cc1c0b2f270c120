package com.lanrelin.plus.repository

/** The outcome of a subtitle lookup or upload: a playable URL, a reason it is not there, or an error. */
sealed class SubtitleResult {
    data class Available(val url: String) : SubtitleResult()
    data class Unavailable(val reason: String) : SubtitleResult()
    data class Error(val message: String) : SubtitleResult()
}
