/*
 * Holds one immutable snapshot of everything the main screens read, covering navigation, home
 * rows, search, library, player, subtitles and short-drama state. The only behaviour is a
 * hand-written toString that turns the snapshot into one line of name=value pairs. Because the
 * class is a data class, the compiler also derives equals, hashCode, copy and componentN from the
 * constructor properties. Its toString replaces the derived one and goes on to report further
 * properties by name after the constructor ones. Nothing here changes state; callers build new
 * snapshots, usually through copy.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.LanreLinLikeItem
import com.lanrelin.plus.data.CollectionSummary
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
import com.lanrelin.plus.data.TmdbPerson
import com.lanrelin.plus.data.TmdbPersonDetails
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.domain.model.Clip

/**
 * No constructor property has a default value, so every construction site must pass all of them,
 * and adding a property means updating each of those sites. Changing one value is done with
 * copy(name = value), which keeps every other property. Equality compares every constructor
 * property, lists and maps included, so two snapshots with equal content compare equal even when
 * they are different instances.
 */
data class MainUiState(
    val navDirection: NavDirection,
    val apiKey: String?,
    val lastWatchedSeason: Int?,
    val lastWatchedEpisode: Int?,
    val currentSeasonEpisodes: List<TmdbEpisode>,

    // Current screen and navigation history
    val currentScreen: Screen,
    val backStack: List<Screen>,

    val continueWatching: List<ContinueWatchingItem>,
    val trendingMovies: List<TmdbMovie>,
    val clips: List<Clip>,
    val savedMovies: List<TmdbMovie>,
    val savedAnime: List<JikanAnime>,
    val savedShortDramas: List<ShortDramaItem>,
    val savedLiveTv: List<TvChannel>,
    val savedIds: Set<String>,
    val remindedKeys: Set<String>,
    val searchMode: SearchMode,
    val searchQuery: String,
    val searchResults: List<TmdbMovie>,
    val tmdbSearchResults: List<TmdbMovie>,
    val imdbSearchResults: List<TmdbMovie>,
    val animeSearchResults: List<MegaPlayShow>,
    val personSearchResults: List<TmdbPerson>,
    val unifiedSearchResults: List<UnifiedSearchItem>,
    val isLoading: Boolean,
    val isRefreshingHome: Boolean,
    val isSearching: Boolean,
    val isLoadingSaved: Boolean,
    val isRefreshingLibrary: Boolean,
    val countryCode: String?,
    val countryName: String?,
    val currentMovieWatchProgressMs: Long?,
    val currentAnimeWatchProgressMs: Long?,
    val lastWatchedAnimeEpisode: Int?,
    val subtitleSearchResults: List<SubtitleItem>,
    val isSearchingSubtitles: Boolean,
    val subtitleErrorMessage: String?,
    val isInPipMode: Boolean,
    val isMiniPlayerActive: Boolean,
    val miniPlayerItem: ActiveMiniPlayerItem?,
    val allNewReleases: List<TmdbMovie>,
    val errorMessage: String?,
    val trendingAll: List<TmdbMovie>,
    val similarMovies: List<TmdbMovie>,
    val popularActors: List<TmdbPerson>,
    val featuredCollections: List<CollectionSummary>,
    val isLoadingCollections: Boolean,
    val selectedActorServerDetails: TmdbPersonDetails?,
    val isFirstLaunch: Boolean,
    val homeSections: List<HomeSection>,
    val lanreLinLikes: List<LanreLinLikeItem>,
    val trendingTv: List<TmdbMovie>,
    val trendingAnime: List<MegaPlayShow>,
    val trendingNow: List<TmdbMovie>,
    val topMovies: List<TmdbMovie>,
    val topTv: List<TmdbMovie>,
    val topAnime: List<MegaPlayShow>,
    val recentMovies: List<TmdbMovie>,
    val recentTv: List<TmdbMovie>,
    val recentAnime: List<MegaPlayShow>,
    val action: List<TmdbMovie>,
    val crime: List<TmdbMovie>,
    val romance: List<TmdbMovie>,
    val thriller: List<TmdbMovie>,
    val horror: List<TmdbMovie>,
    val drama: List<TmdbMovie>,
    val adventure: List<TmdbMovie>,
    val scifi: List<TmdbMovie>,
    val animation: List<TmdbMovie>,
    val comedy: List<TmdbMovie>,
    val fantasy: List<TmdbMovie>,
    val mystery: List<TmdbMovie>,
    val family: List<TmdbMovie>,
    val documentary: List<TmdbMovie>,
    val war: List<TmdbMovie>,
    val music: List<TmdbMovie>,
    val upcoming: List<TmdbMovie>,
    val recentlyAdded: List<TmdbMovie>,
    val myListItems: List<MyListItem>,
    val shortDramaSections: Map<String, List<ShortDramaItem>>,
    val shortDramaHeroItems: List<ShortDramaItem>,
    val shortDramaLanguage: String,
    val shortDramaEpisodes: List<Any>,
    val shortDramaEpisodesCache: Map<String, List<Any>>,
    val shortDramaCurrentVideo: ShortDramaVideo?,
    val shortDramaSearchResults: List<ShortDramaItem>,
    val shortDramaFavorites: Set<String>,
    val shortDramaRecentlyWatched: Map<String, Int>,
    val shortDramaLikedDramas: List<ShortDramaItem>,
    val shortDramaFeed: List<ShortDramaEpisodeFeedItem>,
    val shortDramaLoading: Boolean,
    val shortDramaError: String?,
    val shortDramaNotice: String?,
    val shortDramaUsingFallback: Boolean,
    val shortDramaFocusMode: Boolean,
    val shortDramaComments: Map<String, List<ShortDramaComment>>,
    val shortDramaLikedCommentIds: Set<Int>,
    val shortDramaRatings: Map<String, ShortDramaRating>,
    val showShortDramaSearchModal: Boolean,
    val showShortDramaHistoryModal: Boolean,
    val showShortDramaCommentsModal: Boolean,
    val shortDramaAutoPlay: Boolean,
    val shortDramaPlaybackSpeed: Float,
    val shorts: List<TmdbMovie>,
) {
    // Replaces the compiler-generated toString while keeping its "ClassName(name=value, ...)"
    // shape. The constructor properties come first, in declaration order from navDirection through
    // shorts. For example, a state whose navDirection prints as X and whose apiKey is null begins
    // "MainUiState(navDirection=X, apiKey=null, lastWatchedSeason=...". Anything that reads these
    // lines by position depends on this order.
    override fun toString(): String {
        // buildString makes a StringBuilder, runs this block against it and returns the finished
        // String. Each append returns the same builder, which is why the value append can be
        // chained straight after the label append on every line.
        return buildString {
            // The prefix carries no separator. Only the first pair is written without the leading
            // ", " that every later pair uses, so no stray comma appears after the parenthesis.
            append("MainUiState(")
            append("navDirection=").append(navDirection)
            // A nullable String passed to StringBuilder.append is written as the four characters
            // null when absent, so an absent value and the literal text "null" look the same in
            // the output.
            append(", apiKey=").append(apiKey)
            append(", lastWatchedSeason=").append(lastWatchedSeason)
            append(", lastWatchedEpisode=").append(lastWatchedEpisode)
            // A List is appended through its own toString, which gives "[a, b, c]" with each
            // element's toString. The length of the output therefore grows with the number of
            // episodes and the size of each element's text.
            append(", currentSeasonEpisodes=").append(currentSeasonEpisodes)
            append(", currentScreen=").append(currentScreen)
            // backStack prints first element first, so the navigation history reads in list order,
            // with currentScreen shown just before it.
            append(", backStack=").append(backStack)
            append(", continueWatching=").append(continueWatching)
            append(", trendingMovies=").append(trendingMovies)
            append(", clips=").append(clips)
            append(", savedMovies=").append(savedMovies)
            append(", savedAnime=").append(savedAnime)
            append(", savedShortDramas=").append(savedShortDramas)
            append(", savedLiveTv=").append(savedLiveTv)
            // Sets print in the iteration order of whatever Set implementation was passed in, so
            // two equal states can print their ids in a different order.
            append(", savedIds=").append(savedIds)
            append(", remindedKeys=").append(remindedKeys)
            append(", searchMode=").append(searchMode)
            append(", searchQuery=").append(searchQuery)
            append(", searchResults=").append(searchResults)
            append(", tmdbSearchResults=").append(tmdbSearchResults)
            append(", imdbSearchResults=").append(imdbSearchResults)
            append(", animeSearchResults=").append(animeSearchResults)
            append(", personSearchResults=").append(personSearchResults)
            append(", unifiedSearchResults=").append(unifiedSearchResults)
            // Boolean flags print as true or false. There is one flag per loading or refreshing
            // activity, so several can be true at the same time.
            append(", isLoading=").append(isLoading)
            append(", isRefreshingHome=").append(isRefreshingHome)
            append(", isSearching=").append(isSearching)
            append(", isLoadingSaved=").append(isLoadingSaved)
            append(", isRefreshingLibrary=").append(isRefreshingLibrary)
            append(", countryCode=").append(countryCode)
            append(", countryName=").append(countryName)
            // Nullable Long progress values print as a plain decimal number or as null. No
            // formatting or unit is added here.
            append(", currentMovieWatchProgressMs=").append(currentMovieWatchProgressMs)
            append(", currentAnimeWatchProgressMs=").append(currentAnimeWatchProgressMs)
            append(", lastWatchedAnimeEpisode=").append(lastWatchedAnimeEpisode)
            append(", subtitleSearchResults=").append(subtitleSearchResults)
            append(", isSearchingSubtitles=").append(isSearchingSubtitles)
            append(", subtitleErrorMessage=").append(subtitleErrorMessage)
            append(", isInPipMode=").append(isInPipMode)
            append(", isMiniPlayerActive=").append(isMiniPlayerActive)
            // miniPlayerItem prints through ActiveMiniPlayerItem's own toString, or as null when
            // there is none, independently of the isMiniPlayerActive flag printed just before it.
            append(", miniPlayerItem=").append(miniPlayerItem)
            append(", allNewReleases=").append(allNewReleases)
            append(", errorMessage=").append(errorMessage)
            append(", trendingAll=").append(trendingAll)
            append(", similarMovies=").append(similarMovies)
            append(", popularActors=").append(popularActors)
            append(", featuredCollections=").append(featuredCollections)
            append(", isLoadingCollections=").append(isLoadingCollections)
            append(", selectedActorServerDetails=").append(selectedActorServerDetails)
            append(", isFirstLaunch=").append(isFirstLaunch)
            // homeSections and each of the genre and ranking lists that follow print in full, so a
            // fully loaded home state yields a very long line.
            append(", homeSections=").append(homeSections)
            append(", lanreLinLikes=").append(lanreLinLikes)
            append(", trendingTv=").append(trendingTv)
            append(", trendingAnime=").append(trendingAnime)
            append(", trendingNow=").append(trendingNow)
            append(", topMovies=").append(topMovies)
            append(", topTv=").append(topTv)
            append(", topAnime=").append(topAnime)
            append(", recentMovies=").append(recentMovies)
            append(", recentTv=").append(recentTv)
            append(", recentAnime=").append(recentAnime)
            append(", action=").append(action)
            append(", crime=").append(crime)
            append(", romance=").append(romance)
            append(", thriller=").append(thriller)
            append(", horror=").append(horror)
            append(", drama=").append(drama)
            append(", adventure=").append(adventure)
            append(", scifi=").append(scifi)
            append(", animation=").append(animation)
            append(", comedy=").append(comedy)
            append(", fantasy=").append(fantasy)
            append(", mystery=").append(mystery)
            append(", family=").append(family)
            append(", documentary=").append(documentary)
            append(", war=").append(war)
            append(", music=").append(music)
            append(", upcoming=").append(upcoming)
            append(", recentlyAdded=").append(recentlyAdded)
            append(", myListItems=").append(myListItems)
            // Maps print as "{key=value, ...}" in the map's iteration order. Here each value is a
            // whole list of ShortDramaItem, printed element by element.
            append(", shortDramaSections=").append(shortDramaSections)
            append(", shortDramaHeroItems=").append(shortDramaHeroItems)
            append(", shortDramaLanguage=").append(shortDramaLanguage)
            // The elements are typed Any, so the list can mix element types, and each element
            // prints through whatever toString its runtime type has. The same holds for every list
            // inside shortDramaEpisodesCache on the next line.
            append(", shortDramaEpisodes=").append(shortDramaEpisodes)
            append(", shortDramaEpisodesCache=").append(shortDramaEpisodesCache)
            append(", shortDramaCurrentVideo=").append(shortDramaCurrentVideo)
            append(", shortDramaSearchResults=").append(shortDramaSearchResults)
            append(", shortDramaFavorites=").append(shortDramaFavorites)
            // The map values are Int, so each entry prints as key=number.
            append(", shortDramaRecentlyWatched=").append(shortDramaRecentlyWatched)
            append(", shortDramaLikedDramas=").append(shortDramaLikedDramas)
            append(", shortDramaFeed=").append(shortDramaFeed)
            append(", shortDramaLoading=").append(shortDramaLoading)
            append(", shortDramaError=").append(shortDramaError)
            append(", shortDramaNotice=").append(shortDramaNotice)
            append(", shortDramaUsingFallback=").append(shortDramaUsingFallback)
            append(", shortDramaFocusMode=").append(shortDramaFocusMode)
            append(", shortDramaComments=").append(shortDramaComments)
            // Comment ids are Int here, while the keys of the comment map above are String.
            append(", shortDramaLikedCommentIds=").append(shortDramaLikedCommentIds)
            append(", shortDramaRatings=").append(shortDramaRatings)
            append(", showShortDramaSearchModal=").append(showShortDramaSearchModal)
            append(", showShortDramaHistoryModal=").append(showShortDramaHistoryModal)
            append(", showShortDramaCommentsModal=").append(showShortDramaCommentsModal)
            append(", shortDramaAutoPlay=").append(shortDramaAutoPlay)
            // A Float prints in Kotlin's default form, so a speed of 1f appears as 1.0 and 1.5f as
            // 1.5.
            append(", shortDramaPlaybackSpeed=").append(shortDramaPlaybackSpeed)
            // shorts is the last constructor property. The names appended from here on are not
            // constructor parameters, so the data-class equals, hashCode and copy do not take them
            // into account; this method is the only place in this class that reports them.
            append(", shorts=").append(shorts)
            // The country-named properties print consecutively, each through its own toString.
            append(", china=").append(china)
            append(", thailand=").append(thailand)
            append(", usa=").append(usa)
            append(", korea=").append(korea)
            append(", japan=").append(japan)
            append(", india=").append(india)
            append(", philippines=").append(philippines)
            append(", france=").append(france)
            append(", spain=").append(spain)
            append(", mexico=").append(mexico)
            append(", uk=").append(uk)
            append(", germany=").append(germany)
            append(", italy=").append(italy)
            append(", canada=").append(canada)
            append(", brazil=").append(brazil)
            append(", turkey=").append(turkey)
            append(", nigeria=").append(nigeria)
            append(", indonesia=").append(indonesia)
            append(", vietnam=").append(vietnam)
            // The three industry-named properties follow the countries, and each prints through
            // its own toString.
            append(", hollywood=").append(hollywood)
            append(", bollywood=").append(bollywood)
            append(", nollywood=").append(nollywood)
            // moreToWatch, heroItems, the isMoreToWatchLoading flag and moreToWatchPage sit
            // together so a paged list and its paging state can be read side by side in one dump.
            append(", moreToWatch=").append(moreToWatch)
            append(", heroItems=").append(heroItems)
            append(", isMoreToWatchLoading=").append(isMoreToWatchLoading)
            append(", moreToWatchPage=").append(moreToWatchPage)
            append(", homeBrowse=").append(homeBrowse)
            // Appearance, playback and notification settings start here and run through
            // settingsMessage and defaultServerIndex.
            append(", themeMode=").append(themeMode)
            append(", accentColor=").append(accentColor)
            append(", playbackQuality=").append(playbackQuality)
            append(", languagePreference=").append(languagePreference)
            append(", subtitlesEnabled=").append(subtitlesEnabled)
            append(", notificationsEnabled=").append(notificationsEnabled)
            append(", reducedMotion=").append(reducedMotion)
            append(", startTrailersMuted=").append(startTrailersMuted)
            append(", settingsMessage=").append(settingsMessage)
            append(", defaultServerIndex=").append(defaultServerIndex)
            append(", hoursWatched=").append(hoursWatched)
            append(", completedAnimeCount=").append(completedAnimeCount)
            append(", customCollections=").append(customCollections)
            // The four download properties print together, so queue, settings, storage and the
            // paused flag appear in one place.
            append(", downloadsQueue=").append(downloadsQueue)
            append(", downloadSettings=").append(downloadSettings)
            append(", downloadStorage=").append(downloadStorage)
            append(", downloadsPaused=").append(downloadsPaused)
            append(", selectedTranslationType=").append(selectedTranslationType)
            append(", animeEpisodes=").append(animeEpisodes)
            append(", isOnline=").append(isOnline)
            append(", useHybridMode=").append(useHybridMode)
            append(", killSwitchStatus=").append(killSwitchStatus)
            append(", nativeAdUrl=").append(nativeAdUrl)
            append(", announcements=").append(announcements)
            // The ott-prefixed genre properties mirror the genre names printed earlier from action
            // to music, in the same order. That makes the two groups easy to compare in a dump.
            append(", ottMovies=").append(ottMovies)
            append(", ottTvShows=").append(ottTvShows)
            append(", ottAction=").append(ottAction)
            append(", ottCrime=").append(ottCrime)
            append(", ottRomance=").append(ottRomance)
            append(", ottThriller=").append(ottThriller)
            append(", ottHorror=").append(ottHorror)
            append(", ottDrama=").append(ottDrama)
            append(", ottAdventure=").append(ottAdventure)
            append(", ottScifi=").append(ottScifi)
            append(", ottAnimation=").append(ottAnimation)
            append(", ottComedy=").append(ottComedy)
            append(", ottFantasy=").append(ottFantasy)
            append(", ottMystery=").append(ottMystery)
            append(", ottFamily=").append(ottFamily)
            append(", ottDocumentary=").append(ottDocumentary)
            append(", ottWar=").append(ottWar)
            append(", ottMusic=").append(ottMusic)
            // isRefreshingOtt, the search query, its results and the searching flag print next to
            // each other, followed by moreFromOtt and its loading flag.
            append(", isRefreshingOtt=").append(isRefreshingOtt)
            append(", ottSearchQuery=").append(ottSearchQuery)
            append(", ottSearchResults=").append(ottSearchResults)
            append(", isSearchingOtt=").append(isSearchingOtt)
            append(", moreFromOtt=").append(moreFromOtt)
            append(", isMoreFromOttLoading=").append(isMoreFromOttLoading)
            // The list of local videos is printed, then its filtered form, then the query and sort
            // order next to the loading flag. This lets a reader compare the unfiltered and
            // filtered contents.
            append(", localVideos=").append(localVideos)
            append(", filteredLocalVideos=").append(filteredLocalVideos)
            append(", localSearchQuery=").append(localSearchQuery)
            append(", localSortOrder=").append(localSortOrder)
            append(", isLoadingLocal=").append(isLoadingLocal)
            // Notification-launch and update-banner values follow, then the
            // isContinueWatchingExpanded flag.
            append(", openedFromNotification=").append(openedFromNotification)
            append(", notificationLink=").append(notificationLink)
            append(", latestVersionInfo=").append(latestVersionInfo)
            append(", isUpdateAvailable=").append(isUpdateAvailable)
            append(", updateBannerDismissed=").append(updateBannerDismissed)
            append(", isContinueWatchingExpanded=").append(isContinueWatchingExpanded)
            // Live TV has three channel collections: all channels, the filtered set and the paged
            // set. They print in that order, followed by hasMoreLiveTv and the category, search,
            // filter and country selections.
            append(", liveTvChannels=").append(liveTvChannels)
            append(", filteredLiveTvChannels=").append(filteredLiveTvChannels)
            append(", pagedLiveTvChannels=").append(pagedLiveTvChannels)
            append(", hasMoreLiveTv=").append(hasMoreLiveTv)
            append(", liveTvCategories=").append(liveTvCategories)
            append(", selectedLiveTvCategory=").append(selectedLiveTvCategory)
            append(", liveTvSearchQuery=").append(liveTvSearchQuery)
            append(", liveTvFilterMode=").append(liveTvFilterMode)
            append(", selectedLiveTvCountry=").append(selectedLiveTvCountry)
            append(", isLoadingLiveTv=").append(isLoadingLiveTv)
            // Channel ids, ratings, favourites and renames print before the selected-channel block
            // that follows.
            append(", onlineChannelIds=").append(onlineChannelIds)
            append(", tvRatings=").append(tvRatings)
            append(", favoriteLiveTvIds=").append(favoriteLiveTvIds)
            append(", channelRenames=").append(channelRenames)
            // The selected channel prints first, then its streams, the stream-loading flag, EPG,
            // rating, rating count, comments and similar channels.
            append(", selectedChannel=").append(selectedChannel)
            append(", selectedChannelStreams=").append(selectedChannelStreams)
            append(", isLoadingStreams=").append(isLoadingStreams)
            append(", channelEpg=").append(channelEpg)
            append(", channelRating=").append(channelRating)
            append(", channelRatingCount=").append(channelRatingCount)
            append(", channelComments=").append(channelComments)
            append(", similarChannels=").append(similarChannels)
            // Recently watched channel ids, trendingInRegion and userRegion close the live-TV
            // group.
            append(", recentlyWatchedTvIds=").append(recentlyWatchedTvIds)
            append(", trendingInRegion=").append(trendingInRegion)
            append(", userRegion=").append(userRegion)
            // Saved scroll positions
            append(", homeScrollIndex=").append(homeScrollIndex)
            // Each screen is written as an index followed by its offset. Both are needed to put a
            // list back where it was: the index alone returns to the top of that item.
            append(", homeScrollOffset=").append(homeScrollOffset)
            append(", homeBrowseScrollIndex=").append(homeBrowseScrollIndex)
            append(", homeBrowseScrollOffset=").append(homeBrowseScrollOffset)
            // The same index-then-offset pairing holds for live TV, shorts, library and search.
            append(", liveTvScrollIndex=").append(liveTvScrollIndex)
            append(", liveTvScrollOffset=").append(liveTvScrollOffset)
            append(", shortsScrollIndex=").append(shortsScrollIndex)
            append(", shortsScrollOffset=").append(shortsScrollOffset)
            append(", libraryScrollIndex=").append(libraryScrollIndex)
            append(", libraryScrollOffset=").append(libraryScrollOffset)
            append(", searchScrollIndex=").append(searchScrollIndex)
            append(", searchScrollOffset=").append(searchScrollOffset)
            // Localization
            append(", appLanguage=").append(appLanguage)
            // tmdbLanguageCode prints after appLanguage, so the two language values can be
            // compared directly. The short-drama continue-watching value is appended straight
            // after them.
            append(", tmdbLanguageCode=").append(tmdbLanguageCode)
            append(", shortDramaContinueWatching=").append(shortDramaContinueWatching)
            // LanreLin folder
            append(", lanreLinFolderReady=").append(lanreLinFolderReady)
            // The folder name prints after the readiness flag.
            append(", lanreLinFolderName=").append(lanreLinFolderName)
            // TV layout
            append(", isTv=").append(isTv)
            // Home tabs
            append(", homeTabs=").append(homeTabs)
            // selectedHomeTab prints after the full homeTabs list, so the selection can be checked
            // against the tabs shown just before it.
            append(", selectedHomeTab=").append(selectedHomeTab)
            // The closing parenthesis ends the string with no trailing separator, matching the
            // generated data-class format.
            append(")")
        }
    }
}
