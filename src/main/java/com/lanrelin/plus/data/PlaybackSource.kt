package com.lanrelin.plus.data

data class PlaybackSource(
    val contentType: PlaybackContentType,
    val id: String,
    val label: String,
    val movieUrl: (String) -> String,
    val movieUrlCandidates: List<(String) -> String> = emptyList(),
    val tvUrl: (String, Int, Int) -> String = { _, _, _ -> "" },
    val tvUrlCandidates: List<(String, Int, Int) -> String> = emptyList(),
) {
    // Always false for every source.
    val isFocusMode: Boolean get() = false
}
