package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.JikanAnime
import com.lanrelin.plus.data.MegaPlayShow

// A Jikan entry as the anime screens take it, as the repository maps its Jikan lists.
internal fun toMegaPlayShow(anime: JikanAnime): MegaPlayShow = MegaPlayShow(
    animeMalID = anime.malId.toString(),
    title = anime.title,
    image = anime.images.jpg.imageUrl,
    animeType = anime.type,
    episodeCount = anime.episodes ?: 0,
    score = anime.score?.let { "%.1f".format(it) } ?: "N/A"
)
