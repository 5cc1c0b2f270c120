/*
 * Gson model of one watch-history entry that records the last episode a user reached in a drama.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class ShortDramaRecentlyWatched(
    val id: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    val source: String = "",
    @SerializedName("drama_id") val dramaId: String = "",
    @SerializedName(value = "episode", alternate = ["lastEpisode", "last_episode"]) val episode: Int = 1,
    @SerializedName("updated_at") val updatedAt: String = ""
) {
    /**
     * Alias for episode, which Gson fills from "episode", "lastEpisode" or "last_episode".
     */
    val lastEpisode: Int get() = episode
}
