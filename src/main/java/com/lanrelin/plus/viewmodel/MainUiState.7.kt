/*
 * An immutable snapshot of everything the main screen shows: navigation direction, saved items,
 * search, home and regional rows, settings, downloads, anime playback, streaming genre rows, local
 * videos, notification routing, the update checker and live TV. Every field has a default, so a
 * new instance describes the state before anything has loaded. Changes are made by building a new
 * instance, usually with copy(), rather than by changing fields in place. Local videos and live TV
 * each keep the full list beside their derived lists (filtered and, for live TV, paged), and
 * nothing in this class keeps those lists consistent with one another.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.Announcement
import com.lanrelin.plus.data.AppVersionInfo
import com.lanrelin.plus.data.DownloadItem
import com.lanrelin.plus.data.DownloadSettings
import com.lanrelin.plus.data.DownloadStorage
import com.lanrelin.plus.data.JikanAnime
import com.lanrelin.plus.data.LiveTvFilterMode
import com.lanrelin.plus.data.MegaPlayEpisode
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TvCategory
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.domain.model.Clip

/**
 * Because this is a data class, copy(searchQuery = "x") returns a new state that differs only in
 * that field, and equals compares every field, lists included, so replacing a list with an equal
 * list produces an equal state. The class does no validation, so values such as
 * shortDramaPlaybackSpeed, channelRating or defaultServerIndex are stored as given, even when out
 * of range. savedIds and remindedKeys are sets, so adding the same key twice has no effect.
 * moreToWatchPage starts at 1, while nativeAdUrl and latestVersionInfo start as null until a value
 * is assigned.
 */
data class MainUiState(
    val navDirection: NavDirection = NavDirection.FORWARD,
    val apiKey: String = "",
    val clips: List<Clip> = emptyList(),

    // Saved content
    val savedMovies: List<TmdbMovie> = emptyList(),
    val savedAnime: List<JikanAnime> = emptyList(),
    val savedShortDramas: List<ShortDramaItem> = emptyList(),
    val savedLiveTv: List<TvChannel> = emptyList(),
    val savedIds: Set<String> = emptySet(),
    val remindedKeys: Set<String> = emptySet(),

    // Search
    val searchMode: SearchMode = SearchMode.TMDB,
    val searchQuery: String = "",
    val searchResults: List<TmdbMovie> = emptyList(),

    // Short drama modals and playback
    val showShortDramaHistoryModal: Boolean = false,
    val showShortDramaCommentsModal: Boolean = false,
    val shortDramaAutoPlay: Boolean = true,
    val shortDramaPlaybackSpeed: Float = 1f,

    // Regional rows
    val shorts: List<TmdbMovie> = emptyList(),
    val china: List<TmdbMovie> = emptyList(),
    val thailand: List<TmdbMovie> = emptyList(),
    val usa: List<TmdbMovie> = emptyList(),
    val korea: List<TmdbMovie> = emptyList(),
    val japan: List<TmdbMovie> = emptyList(),
    val india: List<TmdbMovie> = emptyList(),
    val philippines: List<TmdbMovie> = emptyList(),
    val france: List<TmdbMovie> = emptyList(),
    val spain: List<TmdbMovie> = emptyList(),
    val mexico: List<TmdbMovie> = emptyList(),
    val uk: List<TmdbMovie> = emptyList(),
    val germany: List<TmdbMovie> = emptyList(),
    val italy: List<TmdbMovie> = emptyList(),
    val canada: List<TmdbMovie> = emptyList(),
    val brazil: List<TmdbMovie> = emptyList(),
    val turkey: List<TmdbMovie> = emptyList(),
    val nigeria: List<TmdbMovie> = emptyList(),
    val indonesia: List<TmdbMovie> = emptyList(),
    val vietnam: List<TmdbMovie> = emptyList(),
    val hollywood: List<TmdbMovie> = emptyList(),
    val bollywood: List<TmdbMovie> = emptyList(),
    val nollywood: List<TmdbMovie> = emptyList(),

    val moreToWatch: List<TmdbMovie> = emptyList(),
    val heroItems: List<HomeHeroItem> = emptyList(),
    val isMoreToWatchLoading: Boolean = false,
    val moreToWatchPage: Int = 1,
    val homeBrowse: HomeBrowseUiState = HomeBrowseUiState(),

    // Settings
    val themeMode: String = "system",
    val accentColor: String = "",
    val playbackQuality: String = "Auto",
    val languagePreference: String = "",
    val subtitlesEnabled: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val reducedMotion: Boolean = false,
    val startTrailersMuted: Boolean = false,
    val settingsMessage: String = "",

    val defaultServerIndex: Int = 0,
    val hoursWatched: Int = 0,
    val completedAnimeCount: Int = 0,

    // Custom Collections
    val customCollections: List<CustomCollection> = emptyList(),

    // Downloads
    val downloadsQueue: List<DownloadItem> = emptyList(),
    val downloadSettings: DownloadSettings = DownloadSettings(),
    val downloadStorage: DownloadStorage = DownloadStorage(),
    val downloadsPaused: Boolean = false,

    // Anime Premium Player
    val selectedTranslationType: String = "sub",
    val animeEpisodes: List<MegaPlayEpisode> = emptyList(),
    val isOnline: Boolean = true,
    val useHybridMode: Boolean = true,
    val killSwitchStatus: com.lanrelin.plus.data.KillSwitchStatus =
        com.lanrelin.plus.data.KillSwitchStatus(),
    val nativeAdUrl: String? = null,
    val announcements: List<Announcement> = emptyList(),

    val ottMovies: List<TmdbMovie> = emptyList(),
    val ottTvShows: List<TmdbMovie> = emptyList(),
    val ottAction: List<TmdbMovie> = emptyList(),
    val ottCrime: List<TmdbMovie> = emptyList(),
    val ottRomance: List<TmdbMovie> = emptyList(),
    val ottThriller: List<TmdbMovie> = emptyList(),
    val ottHorror: List<TmdbMovie> = emptyList(),
    val ottDrama: List<TmdbMovie> = emptyList(),
    val ottAdventure: List<TmdbMovie> = emptyList(),
    val ottScifi: List<TmdbMovie> = emptyList(),
    val ottAnimation: List<TmdbMovie> = emptyList(),
    val ottComedy: List<TmdbMovie> = emptyList(),
    val ottFantasy: List<TmdbMovie> = emptyList(),
    val ottMystery: List<TmdbMovie> = emptyList(),
    val ottFamily: List<TmdbMovie> = emptyList(),
    val ottDocumentary: List<TmdbMovie> = emptyList(),
    val ottWar: List<TmdbMovie> = emptyList(),
    val ottMusic: List<TmdbMovie> = emptyList(),
    val isRefreshingOtt: Boolean = false,
    val ottSearchQuery: String = "",
    val ottSearchResults: List<TmdbMovie> = emptyList(),
    val isSearchingOtt: Boolean = false,

    val moreFromOtt: List<TmdbMovie> = emptyList(),
    val isMoreFromOttLoading: Boolean = false,

    val localVideos: List<LocalVideoItem> = emptyList(),
    val filteredLocalVideos: List<LocalVideoItem> = emptyList(),
    val localSearchQuery: String = "",
    val localSortOrder: String = "date_desc",
    val isLoadingLocal: Boolean = false,

    // Notification routing
    val openedFromNotification: Boolean = false,
    val notificationLink: String = "",

    // App update checker
    val latestVersionInfo: AppVersionInfo? = null,
    val isUpdateAvailable: Boolean = false,
    val updateBannerDismissed: Boolean = false,

    val isContinueWatchingExpanded: Boolean = false,

    // Live TV
    val liveTvChannels: List<TvChannel> = emptyList(),
    val filteredLiveTvChannels: List<TvChannel> = emptyList(),
    val pagedLiveTvChannels: List<TvChannel> = emptyList(),
    val hasMoreLiveTv: Boolean = false,
    val liveTvCategories: List<TvCategory> = emptyList(),
    val selectedLiveTvCategory: String = "",
    val liveTvSearchQuery: String = "",
    val liveTvFilterMode: LiveTvFilterMode = LiveTvFilterMode.ALL,
    val selectedLiveTvCountry: String = "",
    val channelRating: Float = 0f,
)
