package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MegaPlayShow

/** Loads trending anime, or an empty list on failure. */
internal suspend fun loadTrendingAnime(model: MainViewModel): List<MegaPlayShow> = try { model.repository.fetchTrendingAnime() } catch (t: Throwable) { emptyList() }
