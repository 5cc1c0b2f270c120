package com.lanrelin.plus.data

/** One DramaBox episode as `allEpisode` lists it; custom dramas' episodes are mapped onto it too. */
data class DramaBoxEpisode(
    val episodeId: String = "",
    val episodeNumber: Int = 0,
    val dramaId: String = "",
    val playUrl: String? = null
)
