/*
 * Wrapper whose data field holds a single anime entry.
 */
package com.lanrelin.plus.data

data class JikanAnimeResponse(val data: JikanAnime)
