package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.LiveTvFilterMode
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.data.TvEpgProgramme
import com.lanrelin.plus.data.TvStream

// State fields for live TV, channel details, scroll positions, language, folder and home tab settings,
// each exposed as a read-only property with a default value.
data class MainUiState(
    val tvChannels: List<TvChannel> = emptyList(),
    val liveTvChannels: List<TvChannel> = emptyList(),
    val liveTvCategories: List<String> = emptyList(),
    val liveTvCountries: List<String> = emptyList(),
    val selectedLiveTvCategory: String? = null,
    val liveTvSearchQuery: String = "",
    val liveTvFilterMode: LiveTvFilterMode = LiveTvFilterMode.ALL,
    val selectedLiveTvCountry: String? = null,
    val isLoadingLiveTv: Boolean = false,
    val onlineChannelIds: Set<String> = emptySet(),
    val tvRatings: Map<String, Float> = emptyMap(),  // channelId → average star rating
    val favoriteLiveTvIds: Set<String> = emptySet(),
    // Map of channel id -> user custom display name (after rename)
    val channelRenames: Map<String, String> = emptyMap(),
    // Channel Detail
    val selectedChannel: com.lanrelin.plus.data.TvChannel? = null,
    val selectedChannelStreams: List<com.lanrelin.plus.data.TvStream> = emptyList(),
    val isLoadingStreams: Boolean = false,
    val channelEpg: List<TvEpgProgramme> = emptyList(),
    val channelRating: Float = 0f,
    val channelRatingCount: Int = 0,
    val channelComments: List<Comment> = emptyList(),
    val similarChannels: List<com.lanrelin.plus.data.TvChannel> = emptyList(),
    val recentlyWatchedTvIds: List<String> = emptyList(),
    val trendingInRegion: List<TmdbMovie> = emptyList(),
    val userRegion: String = "ALL",
    // Scroll positions saved across navigation to support scroll restoration (Home)
    val homeScrollIndex: Int = 0,
    val homeScrollOffset: Int = 0,
    // Home browse scroll position (separate from global home scroll)
    val homeBrowseScrollIndex: Int = 0,
    val homeBrowseScrollOffset: Int = 0,

    // Scroll positions for other main lists (Live TV, Shorts, Library, Search)
    val liveTvScrollIndex: Int = 0,
    val liveTvScrollOffset: Int = 0,
    val shortsScrollIndex: Int = 0,
    val shortsScrollOffset: Int = 0,
    val libraryScrollIndex: Int = 0,
    val libraryScrollOffset: Int = 0,
    val searchScrollIndex: Int = 0,
    val searchScrollOffset: Int = 0,
    val appLanguage: String = "english",
    val tmdbLanguageCode: String = "en",
    val shortDramaContinueWatching: List<com.lanrelin.plus.data.ShortDramaItem> = emptyList(),
    val lanreLinFolderReady: Boolean = false,
    val lanreLinFolderName: String = "LanreLin+",
    val isTv: Boolean = false,
    // Home tabs, with a built-in default list
    val homeTabs: List<String> = listOf("Browse", "Movies", "Series", "Anime", "K-Drama", "C-Drama", "Short Drama", "Live TV", "Shorts"),
    val selectedHomeTab: String = "Browse",
)
