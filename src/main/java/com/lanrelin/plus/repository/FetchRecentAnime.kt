/*
 * Yields no recent anime: the function always returns an empty list.
 */
package com.lanrelin.plus.repository

import com.lanrelin.plus.data.MegaPlayShow

internal suspend fun fetchRecentAnime(): List<MegaPlayShow> = emptyList()
