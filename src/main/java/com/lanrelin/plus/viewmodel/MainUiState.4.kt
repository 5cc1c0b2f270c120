/*
 * Holds the main screen's whole UI state in one immutable value. It covers navigation and the back
 * stack, dashboard rows, library contents and saved keys, several separate search result sets,
 * watch progress, subtitles, picture-in-picture and the mini player, and the short drama feature.
 * Every property has a default, so a bare constructor call gives the starting state, with the
 * dashboard both on screen and as the only back stack entry. As a data class, it is changed
 * through copy, which returns a new instance with only the named fields replaced, and two states
 * are equal when every field is equal.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.LanreLinLikeItem
import com.lanrelin.plus.data.JikanAnime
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
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.domain.model.Clip

/**
 * The defaults set the first frame. The country is US / United States, isFirstLaunch starts true,
 * shortDramaLanguage starts as hindi, auto play is on, and playback speed is 1.0f. The mini player
 * holds a default ActiveMiniPlayerItem rather than null. The nullable season, episode and progress
 * fields start null, as do the error, notice and subtitle messages. shortDramaEpisodes and the
 * values of shortDramaEpisodesCache are typed List<Any>, so readers must check element types
 * themselves. Because copy is shallow, a copied state reuses the same list, set and map instances
 * as its source for every field not replaced.
 */
data class MainUiState(
    val navDirection: NavDirection = NavDirection.FORWARD,
    val apiKey: String = "",
    val lastWatchedSeason: Int? = null,
    val lastWatchedEpisode: Int? = null,
    val currentSeasonEpisodes: List<TmdbEpisode> = emptyList(),

    val currentScreen: Screen = Screen.DASHBOARD,
    val backStack: List<Screen> = listOf(Screen.DASHBOARD),
    
    val continueWatching: List<ContinueWatchingItem> = emptyList(),
    
    // Dashboard Data
    val trendingMovies: List<TmdbMovie> = emptyList(),
    
    val clips: List<Clip> = emptyList(),
    
    // Library Data
    val savedMovies: List<TmdbMovie> = emptyList(),
    val savedAnime: List<JikanAnime> = emptyList(),
    val savedShortDramas: List<ShortDramaItem> = emptyList(),
    val savedLiveTv: List<TvChannel> = emptyList(),
    
    val savedIds: Set<String> = emptySet(),
    val remindedKeys: Set<String> = emptySet(),

    // Search Data
    val searchMode: SearchMode = SearchMode.TMDB,
    val searchQuery: String = "",
    val searchResults: List<TmdbMovie> = emptyList(),
    val tmdbSearchResults: List<TmdbMovie> = emptyList(),
    val imdbSearchResults: List<TmdbMovie> = emptyList(),
    val animeSearchResults: List<MegaPlayShow> = emptyList(),
    val personSearchResults: List<com.lanrelin.plus.data.TmdbPerson> = emptyList(),
    val unifiedSearchResults: List<UnifiedSearchItem> = emptyList(),
    
    val isLoading: Boolean = false,
    val isRefreshingHome: Boolean = false,
    val isSearching: Boolean = false,
    val isLoadingSaved: Boolean = false,
    val isRefreshingLibrary: Boolean = false,
    val countryCode: String = "US", 
    val countryName: String = "United States",
    
    // PERSISTENCE PROGRESS
    val currentMovieWatchProgressMs: Long? = null,
    val currentAnimeWatchProgressMs: Long? = null,
    val lastWatchedAnimeEpisode: Int? = null,
    
    // Subtitles UI
    val subtitleSearchResults: List<SubtitleItem> = emptyList(),
    val isSearchingSubtitles: Boolean = false,
    val subtitleErrorMessage: String? = null,

    val isInPipMode: Boolean = false,
    val isMiniPlayerActive: Boolean = false,
    val miniPlayerItem: ActiveMiniPlayerItem = ActiveMiniPlayerItem(),
    
    val allNewReleases: List<TmdbMovie> = emptyList(),
    
    val errorMessage: String? = null,
    val trendingAll: List<TmdbMovie> = emptyList(),

    val similarMovies: List<TmdbMovie> = emptyList(),
    val popularActors: List<com.lanrelin.plus.data.TmdbPerson> = emptyList(),
    val featuredCollections: List<com.lanrelin.plus.data.CollectionSummary> = emptyList(),
    val isLoadingCollections: Boolean = false,
    val selectedActorServerDetails: com.lanrelin.plus.data.TmdbPersonDetails? = null,
    val isFirstLaunch: Boolean = true,

    // DASHBOARD ROWS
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

    // SHORT DRAMA FEATURE STATE
    val shortDramaSections: Map<String, List<ShortDramaItem>> = emptyMap(),
    val shortDramaHeroItems: List<ShortDramaItem> = emptyList(),
    val shortDramaLanguage: String = "hindi",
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

    // EXTRA SHORT DRAMA UI STATE
    val shortDramaComments: Map<String, List<ShortDramaComment>> = emptyMap(),
    val shortDramaLikedCommentIds: Set<Int> = emptySet(), // comment IDs liked by user
    val shortDramaRatings: Map<String, ShortDramaRating> = emptyMap(),
    val showShortDramaSearchModal: Boolean = false,
    val showShortDramaHistoryModal: Boolean = false,
    val showShortDramaCommentsModal: Boolean = false,
    val shortDramaAutoPlay: Boolean = true,
    val shortDramaPlaybackSpeed: Float = 1.0f,
    val shorts: List<TmdbMovie> = emptyList()
)
