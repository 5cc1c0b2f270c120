/*
 * Holds one sport's feed as parsed by Gson: matches split into live, upcoming and finished lists,
 * plus videos and news.
 */
package com.lanrelin.plus.model

import com.google.gson.annotations.SerializedName

/**
 * Any list absent from the JSON stays null, not empty.
 */
data class SportsFeedResponseDto(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("sport") val sport: String? = null,
    @SerializedName("live") val live: List<MatchDto>? = null,
    @SerializedName("upcoming") val upcoming: List<MatchDto>? = null,
    @SerializedName("finished") val finished: List<MatchDto>? = null,
    @SerializedName("videos") val videos: List<VideoItemDto>? = null,
    @SerializedName("news") val news: List<NewsItemDto>? = null
)
