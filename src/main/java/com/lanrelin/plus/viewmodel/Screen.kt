/*
 * Defines every navigation destination as one sealed type, so a `when` over Screen can be checked
 * for completeness. Destinations that need no input are singleton objects. Those that need input
 * are data classes carrying exactly the arguments their screen reads, and they compare equal when
 * all those arguments match.
 */
package com.lanrelin.plus.viewmodel

import android.net.Uri
import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.PlaybackSource
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TvStream

// Navigation screens
sealed interface Screen {
    object Setup : Screen
    object Login : Screen
    data class Verification(val email: String) : Screen
    object ForgotPassword : Screen
    data class ResetPassword(val email: String) : Screen
    /**
     * The email is optional and null by default, so this destination can be built with or without
     * an address.
     */
    data class Register(val email: String? = null) : Screen
    object Profile : Screen
    object Home : Screen
    object ShortDramaHome : Screen
    data class ShortDramaDetail(val source: String, val dramaId: String) : Screen
    /**
     * The source plus dramaId pair identifies the drama, as in ShortDramaDetail; title and episode
     * are carried along so the player does not have to look them up again.
     */
    data class ShortDramaPlayer(val source: String, val dramaId: String, val title: String, val episode: Int) : Screen
    object Search : Screen
    object Downloads : Screen
    object Standings : Screen
    object News : Screen
    object Rewards: Screen
    /**
     * trendingRank stays null unless a caller supplies a rank.
     */
    data class Details(val movie: TmdbMovie, val trendingRank: Int? = null) : Screen
    data class MatchDetail(val matchId: String) : Screen
    /**
     * The default empty list lets this destination be created with no preloaded dramas; equality
     * compares the list contents.
     */
    data class BetaShorts(val betaDramas: List<ShortDramaItem> = emptyList()) : Screen
    /**
     * Season, episode and resume position are all nullable and default to null, so a Player can be
     * built from just a movie and a source.
     */
    data class Player(val movie: TmdbMovie, val source: PlaybackSource, val tvSeason: Int? = null, val tvEpisode: Int? = null, val resumePositionMs: Long? = null) : Screen
    data class LocalPlayer(val uri: Uri, val title: String? = null) : Screen
    object Library : Screen
    object Bookmarks : Screen
    object TvLoginScanner : Screen
    object OTT : Screen
    data class OttDetail(val provider: OttProvider) : Screen
    data class SportsWebView(val url: String, val title: String? = null) : Screen
    data class WebView(val url: String) : Screen
    object Collab : Screen
    data class CollabFolder(val folderId: Int) : Screen
    object Videos : Screen
    data class Clips(val initialClipId: String? = null) : Screen
    object LiveTV : Screen
    data class LiveTVDetails(val channelId: String) : Screen
    /**
     * initialIndex selects the starting entry in streams and defaults to 0, the first stream.
     */
    data class LiveTVPlayer(val streams: List<TvStream>, val channelName: String, val channelNumber: Int? = null, val initialIndex: Int = 0) : Screen
    /**
     * The filter starts as "All" unless the caller names another.
     */
    data class ImdbBrowse(val title: String, val initialFilter: String = "All") : Screen
    object FootballHome : Screen
    object Messages : Screen
    object Notifications : Screen
    object Featured : Screen
    object AllNew : Screen
    data class SortByGenre(val id: Int, val name: String) : Screen
    data class SortByYear(val year: Int) : Screen
    object Upcoming : Screen
    data class UpcomingDetails(val movie: TmdbMovie) : Screen
    data class ImdbPlayer(val movie: TmdbMovie, val tvSeason: Int? = null, val tvEpisode: Int? = null) : Screen
    object AllowedDomains : Screen
    object CustomWebsites : Screen
    object Moderation : Screen
    object MyComments : Screen
    data class ActorBrowse(val personId: Int, val personName: String) : Screen
    data class NetworkBrowse(val networkId: Int, val networkName: String) : Screen
    data class StudioBrowse(val studioId: Int, val studioName: String) : Screen
    data class HomeBrowse(val section: HomeSection) : Screen
    data class AnimeDetails(val show: MegaPlayShow) : Screen
    /**
     * Unlike Player, the resume position here is non-null and defaults to 0L, and translationType
     * defaults to "sub".
     */
    data class AnimePlayer(val show: MegaPlayShow, val episode: Int, val streamUrl: String, val translationType: String = "sub", val resumePositionMs: Long = 0L) : Screen
    data class OfflinePlayer(val downloadId: String) : Screen
    data class CollectionDetailsScreen(val id: String) : Screen
    object CollectionBrowseScreen : Screen
}
