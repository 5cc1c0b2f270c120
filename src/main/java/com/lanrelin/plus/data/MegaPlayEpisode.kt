/*
 * Holds one episode; every field has a default, so all are optional.
 */
package com.lanrelin.plus.data

data class MegaPlayEpisode(
    val number: Int = 1,
    val episodeEmbedId: String = "",
    val title: String? = null,
)
