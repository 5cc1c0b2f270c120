/*
 * Wraps a list of GIFs, which is empty by default.
 */
package com.lanrelin.plus.data

data class GiphyResponse(
    val gifs: List<GiphyGif> = emptyList()
)
