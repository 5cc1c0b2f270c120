/*
 * Returns the repository's top anime, or an empty list on failure.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MegaPlayShow

internal suspend fun MainViewModel.fetchTopAnime(): List<MegaPlayShow> =
    runCatching { repository.fetchTopAnime() }.getOrDefault(emptyList())
