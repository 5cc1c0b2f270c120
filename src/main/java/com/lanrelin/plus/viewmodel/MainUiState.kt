package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.Announcement
import com.lanrelin.plus.data.AppVersionInfo
import com.lanrelin.plus.data.LanreLinLikeItem
import com.lanrelin.plus.data.CollectionSummary
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.DownloadItem
import com.lanrelin.plus.data.DownloadSettings
import com.lanrelin.plus.data.DownloadStorage
import com.lanrelin.plus.data.JikanAnime
import com.lanrelin.plus.data.KillSwitchStatus
import com.lanrelin.plus.data.LiveTvFilterMode
import com.lanrelin.plus.data.MegaPlayEpisode
import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.MyListItem
import com.lanrelin.plus.data.ShortDramaComment
import com.lanrelin.plus.data.ShortDramaEpisodeFeedItem
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.ShortDramaRating
import com.lanrelin.plus.data.ShortDramaVideo
import com.lanrelin.plus.data.SubtitleItem
import com.lanrelin.plus.data.TmdbEpisode
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TmdbPerson
import com.lanrelin.plus.data.TmdbPersonDetails
import com.lanrelin.plus.data.TvCategory
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.data.TvEpgProgramme
import com.lanrelin.plus.data.TvStream
import com.lanrelin.plus.domain.model.Clip

// UI state of the main screen: navigation, search, home sections, short dramas,
// downloads, live TV and scroll positions.
data class MainUiState(

    val navDirection: NavDirection = NavDirection.FORWARD,
    val apiKey: String = "",
    val lastWatchedSeason: Int? = null,
    val lastWatchedEpisode: Int? = null,
    val currentSeasonEpisodes: List<TmdbEpisode> = emptyList(),
    val currentScreen: Screen = Screen.Home,
    val backStack: List<Screen> = emptyList(),
    val continueWatching: List<ContinueWatchingItem> = emptyList(),
    val trendingMovies: List<TmdbMovie> = emptyList(),
    val clips: List<Clip> = emptyList(), // Clips for Shorts screen
    val savedMovies: List<TmdbMovie> = emptyList(),
    val savedAnime: List<JikanAnime> = emptyList(),
    val savedShortDramas: List<ShortDramaItem> = emptyList(),
    val savedLiveTv: List<TvChannel> = emptyList(),
    val savedIds: Set<String> = emptySet(),
    val remindedKeys: Set<String> = emptySet(),
    val searchMode: SearchMode = SearchMode.ALL,
    val searchQuery: String = "",
    val searchResults: List<TmdbMovie> = emptyList(),
    val tmdbSearchResults: List<TmdbMovie> = emptyList(),
    val imdbSearchResults: List<TmdbMovie> = emptyList(),
    val animeSearchResults: List<MegaPlayShow> = emptyList(),
    val personSearchResults: List<TmdbPerson> = emptyList(), // Cast member results
    val unifiedSearchResults: List<UnifiedSearchItem> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshingHome: Boolean = false,
    val isSearching: Boolean = false,
    val isLoadingSaved: Boolean = false,
    val isRefreshingLibrary: Boolean = false,
    val countryCode: String? = null,
    val countryName: String = "United States",
    val currentMovieWatchProgressMs: Long? = null,
    val currentAnimeWatchProgressMs: Long? = null,
    val lastWatchedAnimeEpisode: Int? = null,
    val subtitleSearchResults: List<SubtitleItem> = emptyList(),
    val isSearchingSubtitles: Boolean = false,
    val subtitleErrorMessage: String? = null,
    val isInPipMode: Boolean = false,
    val isMiniPlayerActive: Boolean = false,
    val miniPlayerItem: ActiveMiniPlayerItem? = null,
    
    val allNewReleases: List<TmdbMovie> = emptyList(),
    val errorMessage: String? = null,
    
    val trendingAll: List<TmdbMovie> = emptyList(),
    val similarMovies: List<TmdbMovie> = emptyList(),
    val popularActors: List<TmdbPerson> = emptyList(),
    val featuredCollections: List<CollectionSummary> = emptyList(),
    val isLoadingCollections: Boolean = false,
    val selectedActorServerDetails: TmdbPersonDetails? = null,
    val isFirstLaunch: Boolean = true,
    
    // Home sections
    val homeSections: List<HomeSection> = emptyList(), // Dynamic home sections
    val lanreLinLikes: List<LanreLinLikeItem> = emptyList(),
    val trendingTv: List<TmdbMovie> = emptyList(),
    val trendingAnime: List<MegaPlayShow> = emptyList(),
    val trendingNow: List<TmdbMovie> = emptyList(),
    val topMovies: List<TmdbMovie> = emptyList(),
    val topTv: List<TmdbMovie> = emptyList(),
    val topAnime: List<MegaPlayShow> = emptyList(),
    val recentMovies: List<TmdbMovie> = emptyList(), // Recently released movies
    val recentTv: List<TmdbMovie> = emptyList(), // Recently released TV shows
    val recentAnime: List<MegaPlayShow> = emptyList(), // Recently released anime
    val action: List<TmdbMovie> = emptyList(),
    val crime: List<TmdbMovie> = emptyList(),
    val romance: List<TmdbMovie> = emptyList(),
    val thriller: List<TmdbMovie> = emptyList(),
    val horror: List<TmdbMovie> = emptyList(),
    
    val drama: List<TmdbMovie> = emptyList(),
    val adventure: List<TmdbMovie> = emptyList(),
    val scifi: List<TmdbMovie> = emptyList(),
    val animation: List<TmdbMovie> = emptyList(),
    val comedy: List<TmdbMovie> = emptyList(),
    val fantasy: List<TmdbMovie> = emptyList(),
    val mystery: List<TmdbMovie> = emptyList(),
    val family: List<TmdbMovie> = emptyList(),
    val documentary: List<TmdbMovie> = emptyList(),
    val war: List<TmdbMovie> = emptyList(),
    val music: List<TmdbMovie> = emptyList(),
    val upcoming: List<TmdbMovie> = emptyList(),
    val recentlyAdded: List<TmdbMovie> = emptyList(),
    val myListItems: List<MyListItem> = emptyList(),
    
    // Short drama sections
    val shortDramaSections: Map<String, List<ShortDramaItem>> = emptyMap(),
    val shortDramaHeroItems: List<ShortDramaItem> = emptyList(),
    val shortDramaLanguage: String = "en",
    val shortDramaEpisodes: List<Any> = emptyList(),
    val shortDramaEpisodesCache: Map<String, List<Any>> = emptyMap(),
    val shortDramaCurrentVideo: ShortDramaVideo? = null,
    val shortDramaSearchResults: List<ShortDramaItem> = emptyList(),
    val shortDramaFavorites: Set<String> = emptySet(),
    val shortDramaRecentlyWatched: Map<String, Int> = emptyMap(),
    val shortDramaLikedDramas: List<ShortDramaItem> = emptyList(),
    val shortDramaFeed: List<ShortDramaEpisodeFeedItem> = emptyList(),
    val shortDramaLoading: Boolean = false,
    val shortDramaError: String? = null,
    val shortDramaNotice: String? = null,
    val shortDramaUsingFallback: Boolean = false,
    val shortDramaFocusMode: Boolean = false,
    val shortDramaComments: Map<String, List<ShortDramaComment>> = emptyMap(),
    val shortDramaLikedCommentIds: Set<Int> = emptySet(),
    val shortDramaRatings: Map<String, ShortDramaRating> = emptyMap(),
    val showShortDramaSearchModal: Boolean = false,
    val showShortDramaHistoryModal: Boolean = false,
    val showShortDramaCommentsModal: Boolean = false,
    val shortDramaAutoPlay: Boolean = true,
    val shortDramaPlaybackSpeed: Float = 1.0f,
    
    // Shorts movies
    val shorts: List<TmdbMovie> = emptyList(),
    
    // Country sections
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
    
    // Film industry sections
    val hollywood: List<TmdbMovie> = emptyList(),
    val bollywood: List<TmdbMovie> = emptyList(),
    val nollywood: List<TmdbMovie> = emptyList(),
    
    val moreToWatch: List<TmdbMovie> = emptyList(),
    val heroItems: List<HomeHeroItem> = emptyList(),
    val isMoreToWatchLoading: Boolean = false,
    val moreToWatchPage: Int = 1,
    val homeBrowse: HomeBrowseUiState = HomeBrowseUiState(),
    val themeMode: String = "Dark",
    val accentColor: String = "Blue",
    val playbackQuality: String = "Auto",
    val languagePreference: String = "English",
    val subtitlesEnabled: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val reducedMotion: Boolean = false,
    val startTrailersMuted: Boolean = true,
    val settingsMessage: String? = null,
    val defaultServerIndex: Int = 0,
    val hoursWatched: Int = 0,
    val completedAnimeCount: Int = 0,
    val customCollections: List<CustomCollection> = emptyList(),

    // Download manager state
    val downloadsQueue: List<DownloadItem> = emptyList(),
    val downloadSettings: DownloadSettings = DownloadSettings(),
    val downloadStorage: DownloadStorage = DownloadStorage(),
    val downloadsPaused: Boolean = false,
    val selectedTranslationType: String = "sub",  // sub or dub
    val animeEpisodes: List<MegaPlayEpisode> = emptyList(),
    
    // Offline & Hybrid Mode State
    val isOnline: Boolean = true,
    val useHybridMode: Boolean = true,
    val killSwitchStatus: KillSwitchStatus? = null,
    val nativeAdUrl: String = "",
    val announcements: List<Announcement> = emptyList(),
    
    // OTT provider state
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
    // OTT Search state
    val ottSearchQuery: String = "",
    val ottSearchResults: List<TmdbMovie> = emptyList(),
    val isSearchingOtt: Boolean = false,
    
    // OTT More From Provider (paginated)
    val moreFromOtt: List<TmdbMovie> = emptyList(),
    val isMoreFromOttLoading: Boolean = false,

    // Local Video state
    val localVideos: List<LocalVideoItem> = emptyList(),
    val filteredLocalVideos: List<LocalVideoItem> = emptyList(),
    val localSearchQuery: String = "",
    val localSortOrder: String = "date",
    val isLoadingLocal: Boolean = false,

    // Notifications state
    val openedFromNotification: Boolean = false,
    val notificationLink: String? = null,
    
    // Update & Continue Watching
    val latestVersionInfo: AppVersionInfo? = null,
    val isUpdateAvailable: Boolean = false,
    val updateBannerDismissed: Boolean = false,
    val isContinueWatchingExpanded: Boolean = false,

    // Live TV state
    val liveTvChannels: List<TvChannel> = emptyList(),
    val filteredLiveTvChannels: List<TvChannel> = emptyList(),
    val pagedLiveTvChannels: List<TvChannel> = emptyList(),
    val hasMoreLiveTv: Boolean = false,
    val liveTvCategories: List<TvCategory> = emptyList(),
    val selectedLiveTvCategory: String = "All",
    val liveTvSearchQuery: String = "",
    val liveTvFilterMode: LiveTvFilterMode = LiveTvFilterMode.ALL,
    val selectedLiveTvCountry: String = "All",
    val isLoadingLiveTv: Boolean = false,
    val onlineChannelIds: Set<String> = emptySet(),
    val tvRatings: Map<String, Float> = emptyMap(),
    val favoriteLiveTvIds: Set<String> = emptySet(),
    val channelRenames: Map<String, String> = emptyMap(),
    val selectedChannel: TvChannel? = null,
    val selectedChannelStreams: List<TvStream> = emptyList(),
    val isLoadingStreams: Boolean = false,
    val channelEpg: List<TvEpgProgramme> = emptyList(),
    val channelRating: Float = 0f,
    val channelRatingCount: Int = 0,
    val channelComments: List<Comment> = emptyList(),
    val similarChannels: List<TvChannel> = emptyList(),
    val recentlyWatchedTvIds: List<String> = emptyList(),
    val trendingInRegion: List<TmdbMovie> = emptyList(),
    val userRegion: String = "US",
    val homeScrollIndex: Int = 0,
    val homeScrollOffset: Int = 0,
    val homeBrowseScrollIndex: Int = 0,
    val homeBrowseScrollOffset: Int = 0,
    val liveTvScrollIndex: Int = 0,
    val liveTvScrollOffset: Int = 0,
    val shortsScrollIndex: Int = 0,
    val shortsScrollOffset: Int = 0,
    val libraryScrollIndex: Int = 0,
    val libraryScrollOffset: Int = 0,
    val searchScrollIndex: Int = 0,
    val searchScrollOffset: Int = 0,

    val appLanguage: String = "English",
    val tmdbLanguageCode: String = "en-US",

    val shortDramaContinueWatching: List<ShortDramaItem> = emptyList(),
    
    // Local LanreLin+ folder state
    val lanreLinFolderReady: Boolean = false,
    val lanreLinFolderName: String = "",
    val isTv: Boolean = false,
    val homeTabs: List<String> = emptyList(),
    val selectedHomeTab: String = "",
    val shortDramaWatchProgress: Map<String, Float> = emptyMap(),
    val details: TmdbMovie? = null,
    val detailsAwards: com.lanrelin.plus.data.MediaAwardsInfo? = null,
    val detailsSeason: Int? = null,
    val ottNextPage: Int = 1,
    val posterDownloadMovie: TmdbMovie? = null,
    val recommendations: List<TmdbMovie> = emptyList()
)
