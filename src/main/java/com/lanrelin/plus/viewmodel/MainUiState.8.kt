/*
 * Holds the main screen's whole UI state as one immutable value: navigation (current screen and
 * back stack), home rows, search results, short-drama, anime, OTT, live TV, local video, download
 * and settings data, plus saved scroll positions. Every field has a default, so a fresh
 * MainUiState() is the starting state. Because this is a data class, a change is made with copy,
 * which carries every untouched field forward. The one method, getEffectiveShortDrama, reads
 * currentScreen together with shortDramaSections and shortDramaSearchResults to find which
 * short-drama record applies to the screen on show.
 */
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

/**
 * The default values define the first frame. isLoading starts true, while isRefreshingHome,
 * isSearching and the other loading flags start false. currentScreen is Screen.Home with an empty
 * backStack, and isFirstLaunch is true. Data class equality compares every constructor field, so
 * two states are equal only when all their lists, maps and sets match element by element, and a
 * copy that changes nothing equals the old state. The field groups are independent values. Nothing
 * in this class keeps filteredLiveTvChannels or pagedLiveTvChannels in step with liveTvChannels,
 * so any link between them is kept by whoever builds the state.
 */
data class MainUiState(
    val navDirection: NavDirection = NavDirection.START,
    val apiKey: String? = "YOUR_TMDB_API_KEY", // Pre-configured TMDB API key
    val lastWatchedSeason: Int? = null,
    val lastWatchedEpisode: Int? = null,
    val currentSeasonEpisodes: List<TmdbEpisode> = emptyList(),
    val currentScreen: Screen = Screen.Home,
    val backStack: List<Screen> = emptyList(),
    val continueWatching: List<ContinueWatchingItem> = emptyList(),
    val trendingMovies: List<TmdbMovie> = emptyList(),
    val clips: List<Clip> = emptyList(),
    val savedMovies: List<TmdbMovie> = emptyList(),
    val savedAnime: List<JikanAnime> = emptyList(),
    val savedShortDramas: List<ShortDramaItem> = emptyList(),
    val savedLiveTv: List<TvChannel> = emptyList(),
    val savedIds: Set<String> = emptySet(),
    val remindedKeys: Set<String> = emptySet(),
    val searchMode: SearchMode = SearchMode.TMDB,
    val searchQuery: String = "",
    val searchResults: List<TmdbMovie> = emptyList(),
    val tmdbSearchResults: List<TmdbMovie> = emptyList(),
    val imdbSearchResults: List<TmdbMovie> = emptyList(),
    val animeSearchResults: List<MegaPlayShow> = emptyList(),
    val personSearchResults: List<TmdbPerson> = emptyList(),
    val unifiedSearchResults: List<UnifiedSearchItem> = emptyList(),
    val isLoading: Boolean = true, // Start with loading state
    val isRefreshingHome: Boolean = false,
    val isSearching: Boolean = false,
    val isLoadingSaved: Boolean = false,
    val isRefreshingLibrary: Boolean = false,
    val countryCode: String? = null,
    val countryName: String? = null,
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

    // Home State
    val trendingAll: List<TmdbMovie> = emptyList(),
    val similarMovies: List<TmdbMovie> = emptyList(),
    val popularActors: List<TmdbPerson> = emptyList(),

    // Collections Feature States
    val featuredCollections: List<CollectionSummary> = emptyList(),
    val isLoadingCollections: Boolean = false,
    val selectedActorServerDetails: TmdbPersonDetails? = null,
    val isFirstLaunch: Boolean = true,

    // Categorized Lists
    val homeSections: List<HomeSection> = emptyList(),
    val lanreLinLikes: List<LanreLinLikeItem> = emptyList(),
    val trendingTv: List<TmdbMovie> = emptyList(),
    val trendingAnime: List<MegaPlayShow> = emptyList(),
    val trendingNow: List<TmdbMovie> = emptyList(),
    val topMovies: List<TmdbMovie> = emptyList(),
    val topTv: List<TmdbMovie> = emptyList(),
    val topAnime: List<MegaPlayShow> = emptyList(),
    val recentMovies: List<TmdbMovie> = emptyList(),
    val recentTv: List<TmdbMovie> = emptyList(),
    val recentAnime: List<MegaPlayShow> = emptyList(),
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
    val shortDramaSections: Map<String, List<ShortDramaItem>> = emptyMap(),
    val shortDramaHeroItems: List<ShortDramaItem> = emptyList(),
    val shortDramaLanguage: String = "English",
    val shortDramaEpisodes: List<Any> = emptyList(), // Generic list of episodes
    val shortDramaEpisodesCache: Map<String, List<Any>> = emptyMap(), // In-memory cache of fetched episodes
    val shortDramaCurrentVideo: ShortDramaVideo? = null,
    val shortDramaSearchResults: List<ShortDramaItem> = emptyList(),
    val shortDramaFavorites: Set<String> = emptySet(), // IDs of favorite drama books
    val shortDramaRecentlyWatched: Map<String, Int> = emptyMap(), // ID -> Last Episode Index
    val shortDramaLikedDramas: List<ShortDramaItem> = emptyList(), // Full liked drama objects for rich display
    val shortDramaFeed: List<ShortDramaEpisodeFeedItem> = emptyList(),
    val shortDramaLoading: Boolean = false,
    val shortDramaError: String? = null,
    val shortDramaNotice: String? = null,
    val shortDramaUsingFallback: Boolean = false,
    val shortDramaFocusMode: Boolean = false, // For hiding the in-list player
    val shortDramaComments: Map<String, List<ShortDramaComment>> = emptyMap(),
    val shortDramaLikedCommentIds: Set<Int> = emptySet(),
    val shortDramaRatings: Map<String, ShortDramaRating> = emptyMap(),
    val showShortDramaSearchModal: Boolean = false,
    val showShortDramaHistoryModal: Boolean = false,
    val showShortDramaCommentsModal: Boolean = false,
    val shortDramaAutoPlay: Boolean = true,
    val shortDramaPlaybackSpeed: Float = 1.0f,
    val shorts: List<TmdbMovie> = emptyList(),
    val china: List<TmdbMovie> = emptyList(),
    val thailand: List<TmdbMovie> = emptyList(),

    // Country-Specific Lists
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

    // Industry Categories
    val hollywood: List<TmdbMovie> = emptyList(),
    val bollywood: List<TmdbMovie> = emptyList(),
    val nollywood: List<TmdbMovie> = emptyList(),

    val moreToWatch: List<TmdbMovie> = emptyList(),
    val heroItems: List<HomeHeroItem> = emptyList(),
    val isMoreToWatchLoading: Boolean = false,
    val moreToWatchPage: Int = 1,
    val homeBrowse: HomeBrowseUiState = HomeBrowseUiState(),
    val themeMode: String = "system",
    val accentColor: String = "coral",
    val playbackQuality: String = "auto",
    val languagePreference: String = "system",
    val subtitlesEnabled: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val reducedMotion: Boolean = false,
    val startTrailersMuted: Boolean = true,
    val settingsMessage: String? = null,
    val defaultServerIndex: Int = 0, // User-preferred server index
    val hoursWatched: Int = 0,
    val completedAnimeCount: Int = 0,
    val customCollections: List<CustomCollection> = emptyList(),
    val downloadsQueue: List<DownloadItem> = emptyList(),
    val downloadSettings: DownloadSettings = DownloadSettings(),
    val downloadStorage: DownloadStorage = DownloadStorage(),
    val downloadsPaused: Boolean = false,

    // Anime Dub/Sub Preference
    val selectedTranslationType: String = "sub", // Default to Sub
    val animeEpisodes: List<MegaPlayEpisode> = emptyList(),

    // REMOTE KILL SWITCH & ADMIN OVERRIDE
    val isOnline: Boolean = true,
    val useHybridMode: Boolean = true,
    val killSwitchStatus: KillSwitchStatus? = KillSwitchStatus(),
    val nativeAdUrl: String? = null,
    val announcements: List<Announcement> = emptyList(),

    // OTT Explorer States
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

    // LOCAL VIDEO PLAYER STATES
    val localVideos: List<LocalVideoItem> = emptyList(),
    val filteredLocalVideos: List<LocalVideoItem> = emptyList(),
    val localSearchQuery: String = "",
    val localSortOrder: String = "recent",
    val isLoadingLocal: Boolean = false,
    val openedFromNotification: Boolean = false,
    val notificationLink: String? = null,
    val latestVersionInfo: AppVersionInfo? = null,
    val isUpdateAvailable: Boolean = false,
    val updateBannerDismissed: Boolean = false,
    // Continue Watching section collapse state (true = expanded/default)
    val isContinueWatchingExpanded: Boolean = true,

    // LIVE TV STATES
    val liveTvChannels: List<TvChannel> = emptyList(),
    val filteredLiveTvChannels: List<TvChannel> = emptyList(),
    val pagedLiveTvChannels: List<TvChannel> = emptyList(),
    val hasMoreLiveTv: Boolean = false,
    val liveTvCategories: List<TvCategory> = emptyList(),
    val selectedLiveTvCategory: String = "All",
    val liveTvSearchQuery: String = "",
    val liveTvFilterMode: LiveTvFilterMode = LiveTvFilterMode.ALL,
    val selectedLiveTvCountry: String? = null,
    val isLoadingLiveTv: Boolean = false,
    val onlineChannelIds: Set<String> = emptySet(),
    val tvRatings: Map<String, Float> = emptyMap(),
    val favoriteLiveTvIds: Set<String> = emptySet(),
    val channelRenames: Map<String, String> = emptyMap(),
    // Channel details popup states
    val selectedChannel: TvChannel? = null,
    val selectedChannelStreams: List<TvStream> = emptyList(),
    val isLoadingStreams: Boolean = false,
    val channelEpg: List<TvEpgProgramme> = emptyList(),
    val channelRating: Float = 0f,
    val channelRatingCount: Int = 0,
    val channelComments: List<Comment> = emptyList(),
    val similarChannels: List<TvChannel> = emptyList(),
    val recentlyWatchedTvIds: List<String> = emptyList(),

    // Hyper-localized content
    val trendingInRegion: List<TmdbMovie> = emptyList(),
    val userRegion: String = "",

    // Scroll positions — saved before leaving a tab, restored on return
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

    // App language & region
    val appLanguage: String = "English",
    val tmdbLanguageCode: String = "en",   // e.g. "fr", "es", "de" — passed to TMDB API
    val shortDramaContinueWatching: List<ShortDramaItem> = emptyList(),

    // LanreLin storage folder
    val lanreLinFolderReady: Boolean = false,
    val lanreLinFolderName: String? = null,

    // Android TV mode
    val isTv: Boolean = false,

    // Customizable Home Tabs
    val homeTabs: List<String> = listOf("All", "My Offline Files", "My List", "Recently Downloaded", "Anime", "Mini-Movies"),
    val selectedHomeTab: String = "All"
) {
    // Resolves the short drama that matches the current screen, or returns null. It keys only on
    // currentScreen, so the same state always gives the same answer. It never reads
    // shortDramaFeed, shortDramaLikedDramas or shortDramaContinueWatching, so a drama known only
    // from those lists is not found here. Each call flattens every section into a new list and
    // scans it linearly, so its cost grows with the total number of section items.
    fun getEffectiveShortDrama(): ShortDramaItem? {
        // Only three screen types are handled. Every other Screen falls through to else and yields
        // null, so a caller on Screen.Home gets null even when sections are loaded.
        return when (currentScreen) {
            is Screen.ShortDramaPlayer -> {
                // The is check above guarantees this cast succeeds. s.drama is the item the screen
                // was opened with, and it serves both as the search key and as the last fallback.
                val s = currentScreen as Screen.ShortDramaPlayer
                // The lookup tries sections first, then search results, then the screen's own
                // drama, so this branch never returns null, and a copy from the loaded lists wins
                // over the one carried by the screen. Example: if the player was opened with drama
                // id "42" and a section holds an item with id "42", that section item is returned.
                // If no section has it but shortDramaSearchResults does, the search hit is
                // returned; otherwise s.drama itself is. When several sections share an id, find
                // returns the first match in the order values() yields.
                shortDramaSections.values.flatten().find { it.id == s.drama.id } 
                    ?: shortDramaSearchResults.find { it.id == s.drama.id }
                    ?: s.drama
            }
            is Screen.Movie -> {
                // A movie screen matches a short drama only when the movie's numeric id, turned to
                // text, equals a drama id exactly: movie id 123 matches drama id "123" but not
                // "0123". Only shortDramaSections is searched here, with no search-result or
                // screen fallback, so the result is null when no section holds that id.
                shortDramaSections.values.flatten().find { it.id == (currentScreen as Screen.Movie).movie.id.toString() }
            }
            is Screen.Anime -> {
                // The same rule applies to anime, keyed on mal_id: an anime with mal_id 5114
                // matches only a section drama whose id is "5114". When no section holds that id,
                // null is returned, again without consulting shortDramaSearchResults.
                shortDramaSections.values.flatten().find { it.id == (currentScreen as Screen.Anime).anime.mal_id.toString() }
            }
            else -> null
        }
    }
}
