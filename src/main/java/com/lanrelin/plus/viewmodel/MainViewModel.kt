/*
 * Keeps the app's whole UI state in one MainUiState flow that screens observe, and turns user
 * actions into copies of that state or into one-shot UiEvents such as snackbars and
 * picture-in-picture commands. Navigation is a current screen plus a back stack held in the same
 * state, so each screen change is one atomic update. Home rows are fetched as groups of parallel
 * requests, each group packed into a content holder; the load starts from the saved TMDB key and
 * runs again when that key changes. Live TV data from several sources is merged before the channel
 * list is filtered and paged in state, and watch history becomes continue-watching entries with
 * estimated progress.
 */
package com.lanrelin.plus.viewmodel

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.LanreLinLikeItem
import com.lanrelin.plus.data.LanreLinLikesRepository
import com.lanrelin.plus.data.LiveTvFilterMode
import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TvCategory
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.repository.LanreLinRepository
import com.lanrelin.plus.repository.TvRepository
import com.lanrelin.plus.util.sanitizeErrorMessage
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Built with the Application, so permission checks, location and geocoding use an app-wide context
 * that outlives any screen; the repositories are created once per instance and are internal so
 * package-level helpers such as fetchLiveTvData can reach them.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = LanreLinRepository(NetworkClient.tmdbApi, application)
    internal val tvRepository = TvRepository(ApiClient)
    internal val shortDramaRepository = com.lanrelin.plus.repository.ShortDramaRepository(ApiClient)
    internal val collectionRepository = com.lanrelin.plus.repository.CollectionRepository(NetworkClient.collectionApi)

    /**
     * Internal rather than private because top-level helpers update it directly; changes go
     * through update with copy, so coroutines writing different fields at the same time don't lose
     * each other's changes.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * The buffer lets tryEmit succeed without suspending while up to 16 events wait for a slow
     * collector; with no replay, an event emitted while nobody collects is lost, and tryEmit
     * returns false once the buffer is full.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    // The native player of the screen on show, if any; the PiP controls act on it.
    var activeExoPlayer: ExoPlayer? = null

    /**
     * One-shot signals for the UI; unlike state, each reaches only the collectors present when it
     * is emitted and is not replayed to a screen that subscribes later.
     */
    sealed class UiEvent {
        data class ShowSnackbar(val message: String) : UiEvent()
        object RequestCalendarPermission : UiEvent()
        object ScrollToTop : UiEvent()
        object TogglePipPlayPause : UiEvent()
        data class PipSeekBackward(val ms: Long) : UiEvent()
        data class PipSeekForward(val ms: Long) : UiEvent()
    }

    /**
     * Every row defaults to empty so a partly built value is still valid; fetchCoreSections fills
     * all fourteen fields by position, so their order here must match that call.
     */
    data class CoreContent(
        val trendingMovies: List<TmdbMovie> = emptyList(), val trendingTv: List<TmdbMovie> = emptyList(),
        val trendingAnime: List<MegaPlayShow> = emptyList(), val trendingNow: List<TmdbMovie> = emptyList(),
        val topMovies: List<TmdbMovie> = emptyList(), val topTv: List<TmdbMovie> = emptyList(),
        val topAnime: List<MegaPlayShow> = emptyList(), val recentMovies: List<TmdbMovie> = emptyList(),
        val recentTv: List<TmdbMovie> = emptyList(), val recentAnime: List<MegaPlayShow> = emptyList(),
        val upcoming: List<TmdbMovie> = emptyList(), val recentlyAdded: List<TmdbMovie> = emptyList(),
        val shorts: List<TmdbMovie> = emptyList(), val lanreLinLikes: List<LanreLinLikeItem> = emptyList()
    )

    /**
     * No defaults here; fetchGenreSections passes all sixteen lists by position, so adding or
     * reordering a field must be matched there.
     */
    data class GenreContent(
        val action: List<TmdbMovie>, val crime: List<TmdbMovie>, val romance: List<TmdbMovie>, val thriller: List<TmdbMovie>,
        val horror: List<TmdbMovie>, val drama: List<TmdbMovie>, val adventure: List<TmdbMovie>, val scifi: List<TmdbMovie>,
        val animation: List<TmdbMovie>, val comedy: List<TmdbMovie>, val fantasy: List<TmdbMovie>, val mystery: List<TmdbMovie>,
        val family: List<TmdbMovie>, val documentary: List<TmdbMovie>, val war: List<TmdbMovie>, val music: List<TmdbMovie>
    )

    /**
     * Filled by position with nineteen lists in fetchCountrySections, so the field order here and
     * the argument order there must stay the same.
     */
    data class CountryContent(
        val china: List<TmdbMovie>, val thailand: List<TmdbMovie>, val usa: List<TmdbMovie>, val korea: List<TmdbMovie>,
        val japan: List<TmdbMovie>, val india: List<TmdbMovie>, val philippines: List<TmdbMovie>, val france: List<TmdbMovie>,
        val spain: List<TmdbMovie>, val mexico: List<TmdbMovie>, val uk: List<TmdbMovie>, val germany: List<TmdbMovie>,
        val italy: List<TmdbMovie>, val canada: List<TmdbMovie>, val brazil: List<TmdbMovie>, val turkey: List<TmdbMovie>,
        val nigeria: List<TmdbMovie>, val indonesia: List<TmdbMovie>, val vietnam: List<TmdbMovie>
    )

    /**
     * Built with named arguments, so the order of these fields doesn't depend on the order in
     * which the requests start.
     */
    data class IndustryContent(val hollywood: List<TmdbMovie>, val bollywood: List<TmdbMovie>, val nollywood: List<TmdbMovie>)

    /**
     * Both collectors run in viewModelScope until the ViewModel is cleared; checkAppStatus is
     * called at once and doesn't wait for either of them.
     */
    init {
        viewModelScope.launch { collectAppPreferences() }
        // The home rows load once a TMDB key is known, and again whenever the saved key changes.
        viewModelScope.launch {
            // collectLatest cancels a home load still running when a new key arrives, so a stale
            // load stops at its next suspension point; distinctUntilChanged keeps an equal key
            // from restarting the load.
            repository.apiKeyFlow().distinctUntilChanged().collectLatest { apiKey ->
                _uiState.update { it.copy(apiKey = apiKey, isLoading = true) }
                // coroutineScope makes a failure in any child request of the load reach this
                // runCatching instead of the ViewModel scope; the CancellationException check
                // rethrows the cancel from collectLatest, so a replaced load isn't shown as an
                // error.
                runCatching { coroutineScope { loadHomeContentBlock(this@MainViewModel, apiKey) } }
                    .onFailure { error ->
                        if (error is CancellationException) throw error
                        // This handler clears isLoading only on failure, together with a
                        // cleaned-up message for the UI.
                        _uiState.update { it.copy(isLoading = false, errorMessage = sanitizeErrorMessage(error)) }
                    }
            }
        }
        checkAppStatus()
    }

    // ─── Navigation ──────────────────────────────────────────────────────────
    fun navigateTo(screen: Screen) {
        // A request for the screen equal to the current one returns the state unchanged, so
        // repeated taps don't stack duplicates. Example: on Home, navigateTo(Library) pushes Home
        // onto the back stack and shows Library moving forward.
        _uiState.update {
            if (it.currentScreen == screen) it
            else it.copy(backStack = it.backStack + it.currentScreen, currentScreen = screen, navDirection = NavDirection.FORWARD)
        }
        // Called even when the screen didn't change.
        showNativeAdOnTransition()
    }

    /** Returns false when there is nothing to go back to. */
    fun goBack(): Boolean {
        // Example: on Details with backStack [Home, Library], goBack shows Library, leaves [Home]
        // and returns true; with an empty stack the state is untouched.
        val state = _uiState.value
        val previous = state.backStack.lastOrNull() ?: return false
        _uiState.update { it.copy(currentScreen = previous, backStack = it.backStack.dropLast(1), navDirection = NavDirection.BACKWARD) }
        return true
    }

    fun openLogin() = navigateTo(Screen.Login)
    fun openWebView(url: String) = navigateTo(Screen.WebView(url))
    fun openOtt() = navigateTo(Screen.OTT)
    fun openLibrary() = navigateTo(Screen.Library)
    fun openDownloads() = navigateTo(Screen.Downloads)
    fun openOfflinePlayer(downloadId: String) = navigateTo(Screen.OfflinePlayer(downloadId))
    fun openMessages() = navigateTo(Screen.Messages)
    fun openCollab() = navigateTo(Screen.Collab)
    fun openCollabFolder(folderId: Int) = navigateTo(Screen.CollabFolder(folderId))
    /**
     * Only sets a field in state: no navigation, no back-stack entry and no ad.
     */
    fun openPosterDownloadModal(movie: TmdbMovie) = _uiState.update { it.copy(posterDownloadMovie = movie) }
    fun openLocalPlayer(uri: Uri) = navigateTo(Screen.LocalPlayer(uri))

    fun playShortDramaEpisode(source: String, dramaId: String, title: String, episode: Int) =
        navigateTo(Screen.ShortDramaPlayer(source, dramaId, title, episode))

    // Opens the title a notification or link points at; a bare link opens in the in-app browser.
    fun handleDeepLink(mediaId: String, mediaType: String, autoPlay: Boolean, openUrl: String?) {
        // Any failure of the lookup becomes null, so the fallbacks come in this order: the details
        // screen, then the link in the in-app browser, then a snackbar.
        viewModelScope.launch {
            // The link may arrive before the home load has put the saved TMDB key in the state.
            val apiKey = repository.apiKeyFlow().first()
            val movie = runCatching {
                // Any mediaType other than "tv" is looked up as a movie, and the result carries
                // the type chosen here.
                if (mediaType == "tv") repository.getTvShowDetails(apiKey, mediaId).copy(mediaType = "tv")
                else repository.getMovieDetails(apiKey, mediaId).copy(mediaType = "movie")
            }.getOrNull()
            when {
                movie != null -> navigateTo(Screen.Details(movie))
                !openUrl.isNullOrBlank() -> openWebView(openUrl)
                else -> _events.emit(UiEvent.ShowSnackbar("Could not open this title."))
            }
        }
    }

    fun expandFromMiniPlayer() {
        // Without a mini player item nothing happens; otherwise the mini player is hidden first,
        // and an item without an activeScreen just closes it.
        val item = _uiState.value.miniPlayerItem ?: return
        _uiState.update { it.copy(isMiniPlayerActive = false) }
        item.activeScreen?.let { navigateTo(it) }
    }

    // After a login, what the guest saved on this device goes to the account.
    suspend fun syncGuestData() {
        // Guests have nothing to push. toList takes a copy of each local collection before the
        // network calls, and each item is sent in its own runCatching so one failed upload doesn't
        // stop the rest; the local collections are left as they are.
        if (!UserDataStore.isLoggedIn) return
        UserDataStore.localWatchlist.toList().forEach { runCatching { ApiClient.addToWatchlist(it.media_id, it.media_type) } }
        UserDataStore.localTvFavorites.toList().forEach { runCatching { ApiClient.addTvFavorite(it) } }
        // The source for each favorite comes from its id prefix through shortDramaSourceOf.
        UserDataStore.localShortDramaFavorites.toList().forEach { id ->
            runCatching { ApiClient.addShortDramaFavorite(shortDramaSourceOf(id), id) }
        }
    }

    fun setIsTv(isTv: Boolean) = _uiState.update { it.copy(isTv = isTv) }
    fun setIsInPipMode(isInPipMode: Boolean) = _uiState.update { it.copy(isInPipMode = isInPipMode) }

    /**
     * tryEmit doesn't suspend, so these can be called from code outside a coroutine; if the buffer
     * is full the command is dropped.
     */
    fun togglePipPlayPause() { _events.tryEmit(UiEvent.TogglePipPlayPause) }
    fun pipSeekBackward(ms: Long) { _events.tryEmit(UiEvent.PipSeekBackward(ms)) }
    fun pipSeekForward(ms: Long) { _events.tryEmit(UiEvent.PipSeekForward(ms)) }

    fun saveApiKey(apiKey: String) {
        // Saving runs in viewModelScope; if the stored key then differs, the apiKeyFlow collector
        // in init reloads the home rows with it.
        viewModelScope.launch { repository.saveApiKey(apiKey) }
    }

    // Reads the last known position (when a location permission is granted) and resolves its country.
    @SuppressLint("MissingPermission")
    fun updateLocation() {
        val context = getApplication<Application>()
        // Either coarse or fine location is enough; this runtime check is what the
        // MissingPermission suppression relies on.
        val granted = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // Uses the first enabled provider that has a cached fix and never asks for a new one; a
        // provider that throws is skipped, and without any fix nothing is updated.
        val location = manager.getProviders(true).firstNotNullOfOrNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() } ?: return
        // Geocoder lookups can block on the network, so resolveCountry runs on Dispatchers.IO, off
        // the main thread.
        viewModelScope.launch(Dispatchers.IO) { resolveCountry(Geocoder(context, Locale.getDefault()), location) }
    }

    // ─── Live TV ─────────────────────────────────────────────────────────────
    internal suspend fun loadChannels(): List<TvChannel> = tvRepository.getChannels()
    internal suspend fun loadCategories(): List<TvCategory> = tvRepository.getCategories()
    /**
     * These three hand the work to fetcher objects built with this ViewModel and invoked at once.
     */
    internal suspend fun loadOnlineIds(): List<String> = OnlineChannelIdsDeferred(this)()
    internal suspend fun loadIptvOrgStreams(): List<String> = IptvOrgStreamsDeferred(this)()
    internal suspend fun loadRatings(): Map<String, Float> = RatingsDeferred(this)()
    /**
     * Favorites and history become empty lists on failure, while errors from channels and
     * categories reach fetchLiveTvData.
     */
    internal suspend fun loadFavorites(): List<String> = runCatching { tvRepository.getFavorites() }.getOrDefault(emptyList())
    internal suspend fun loadHistory(): List<String> = runCatching { tvRepository.getHistory() }.getOrDefault(emptyList())

    // Narrows the channel list to the chosen category, filter mode and search text; 30 show at first.
    fun applyLiveTvFilters() {
        // A channel is kept only if all four tests pass; "All" as category, and "All" or "Global"
        // as country, switch that test off. Example: 45 matches give the first 30 as the visible
        // page and hasMoreLiveTv true; exactly 30 give false.
        _uiState.update { s ->
            val query = s.liveTvSearchQuery.trim()
            val filtered = s.liveTvChannels.filter { channel ->
                (s.selectedLiveTvCategory == "All" || s.selectedLiveTvCategory in channel.category) &&
                    (s.selectedLiveTvCountry in setOf("All", "Global") || channel.country == s.selectedLiveTvCountry) &&
                    (query.isEmpty() || channel.title.contains(query, ignoreCase = true)) &&
                    when (s.liveTvFilterMode) {
                        // RECENT, FAVORITES and LIVE_NOW check channel.id against the id sets that
                        // fetchLiveTvData stores.
                        LiveTvFilterMode.ALL -> true
                        LiveTvFilterMode.RECENT -> channel.id in s.recentlyWatchedTvIds
                        LiveTvFilterMode.FAVORITES -> channel.id in s.favoriteLiveTvIds
                        LiveTvFilterMode.LIVE_NOW -> channel.id in s.onlineChannelIds
                    }
            }
            s.copy(filteredLiveTvChannels = filtered, pagedLiveTvChannels = filtered.take(30), hasMoreLiveTv = filtered.size > 30)
        }
    }

    // The popular titles of the user's region, for its own home row.
    internal suspend fun loadTrendingInRegion(region: String) {
        // The location may be known before the home load has put the saved TMDB key in the state.
        val movies = runCatching { repository.fetchTrendingByRegion(repository.apiKeyFlow().first(), region) }.getOrDefault(emptyList())
        // A failed request leaves an empty list and no error message; the region is stored either
        // way.
        _uiState.update { it.copy(userRegion = region, trendingInRegion = movies) }
    }

    // ─── Home loading ────────────────────────────────────────────────────────
    suspend fun fetchCoreSections(apiKey: String): CoreContent = coroutineScope {
        // All fourteen requests start at once in a child scope, so the call takes about as long as
        // the slowest one. recentAnime and likes turn failure into an empty list here; an
        // exception thrown by any other request cancels the rest and fails the whole call.
        val trendingMovies = async { loadTrendingMovies(this@MainViewModel, apiKey) }
        val trendingTv = async { loadTrendingTv(this@MainViewModel, apiKey) }
        val trendingAnime = async { loadTrendingAnime(this@MainViewModel) }
        val trendingNow = async { loadTrendingNow(apiKey) }
        val topMovies = async { fetchTopMovies(apiKey) }
        val topTv = async { fetchTopTv(apiKey) }
        val topAnime = async { fetchTopAnime() }
        // Only the first page of recent movies and series is loaded.
        val recentMovies = async { fetchRecentMoviesDeferred(apiKey, 1) }
        val recentTv = async { fetchRecentTvDeferred(apiKey, 1) }
        val recentAnime = async { runCatching { repository.fetchRecentAnime() }.getOrDefault(emptyList()) }
        val upcoming = async { UpcomingSectionFetcher(this@MainViewModel)() }
        val recentlyAdded = async { fetchRecentlyAdded(apiKey) }
        val shorts = async { fetchShorts(apiKey) }
        // A new repository is created on each call; a failed trending result becomes an empty
        // list.
        val likes = async { LanreLinLikesRepository().getTrending().getOrDefault(emptyList()) }
        // Awaited in field order; all requests are already running, so this order doesn't slow the
        // load.
        CoreContent(
            trendingMovies.await(), trendingTv.await(), trendingAnime.await(), trendingNow.await(),
            topMovies.await(), topTv.await(), topAnime.await(), recentMovies.await(), recentTv.await(),
            recentAnime.await(), upcoming.await(), recentlyAdded.await(), shorts.await(), likes.await()
        )
    }

    /**
     * The same pattern for sixteen genre rows; model holds the ViewModel because inside async the
     * receiver is the coroutine scope. With no fallback here, one genre helper that throws cancels
     * the others and fails the call.
     */
    suspend fun fetchGenreSections(apiKey: String): GenreContent = coroutineScope {
        val model = this@MainViewModel
        val action = async { fetchGenreSectionsAction(apiKey) }
        val crime = async { fetchCrimeGenre(model, apiKey) }
        val romance = async { fetchRomanceGenre(model, apiKey) }
        val thriller = async { fetchThrillerMovies(model, apiKey) }
        val horror = async { fetchHorrorGenre(model, apiKey) }
        val drama = async { fetchDramaGenre(model, apiKey) }
        val adventure = async { fetchAdventureGenre(model, apiKey) }
        val scifi = async { fetchScifiMovies(model, apiKey) }
        val animation = async { fetchAnimationGenre(model, apiKey) }
        val comedy = async { fetchComedyGenre(model, apiKey) }
        val fantasy = async { fetchFantasyGenre(model, apiKey) }
        val mystery = async { fetchMysteryGenre(model, apiKey) }
        val family = async { fetchFamilyGenre(model, apiKey) }
        val documentary = async { fetchDocumentaryGenre(model, apiKey) }
        val war = async { fetchWarMovies(model, apiKey) }
        val music = async { fetchMusicGenre(model, apiKey) }
        GenreContent(
            action.await(), crime.await(), romance.await(), thriller.await(), horror.await(), drama.await(),
            adventure.await(), scifi.await(), animation.await(), comedy.await(), fantasy.await(), mystery.await(),
            family.await(), documentary.await(), war.await(), music.await()
        )
    }

    /**
     * Nineteen parallel requests: Canada and Brazil go through fetcher objects invoked at once,
     * the rest through helper functions; any request that throws cancels the others.
     */
    suspend fun fetchCountrySections(apiKey: String): CountryContent = coroutineScope {
        val china = async { fetchChinaMovies(apiKey) }
        val thailand = async { fetchCountrySectionsThailand(apiKey) }
        val usa = async { fetchCountrySectionsUsa(apiKey) }
        val korea = async { fetchKoreaMovies(apiKey) }
        val japan = async { fetchJapanMovies(apiKey) }
        val india = async { fetchIndiaMovies(apiKey) }
        val philippines = async { fetchPhilippinesMovies(apiKey) }
        val france = async { fetchFranceMovies(apiKey) }
        val spain = async { fetchSpainMovies(apiKey) }
        val mexico = async { fetchMexicoMovies(apiKey) }
        val uk = async { fetchCountrySectionsUk(apiKey) }
        val germany = async { fetchGermanyMovies(apiKey) }
        val italy = async { fetchItalyMovies(apiKey) }
        val canada = async { CanadaSectionFetcher(this@MainViewModel, apiKey)() }
        val brazil = async { BrazilSectionFetcher(this@MainViewModel, apiKey)() }
        val turkey = async { fetchCountrySectionsTurkey(apiKey) }
        val nigeria = async { fetchNigeriaMovies(apiKey) }
        val indonesia = async { fetchIndonesiaMovies(apiKey) }
        val vietnam = async { fetchCountrySectionsVietnam(apiKey) }
        CountryContent(
            china.await(), thailand.await(), usa.await(), korea.await(), japan.await(), india.await(),
            philippines.await(), france.await(), spain.await(), mexico.await(), uk.await(), germany.await(),
            italy.await(), canada.await(), brazil.await(), turkey.await(), nigeria.await(), indonesia.await(), vietnam.await()
        )
    }

    suspend fun loadGenres(apiKey: String): GenreContent = GenresSectionFetch(this, apiKey).fetch()
    suspend fun loadCountries(apiKey: String): CountryContent = CountriesSectionFetch(this, apiKey).fetch()
    suspend fun loadIndustries(apiKey: String): IndustryContent = IndustriesSectionFetch(this, apiKey).fetch()

    // "More to watch": popular titles, or nothing when TMDB fails.
    suspend fun loadMore(apiKey: String): List<TmdbMovie> = runCatching { fetchPopularMovies(apiKey, 1) }.getOrDefault(emptyList())

    // What the home screen shows after its rows: continue watching, from the saved watch history.
    suspend fun loadHomeExtras(coreData: CoreContent, apiKey: String) {
        // The entries already on screen are indexed by key so a failed refresh can reuse the old
        // card instead of dropping it.
        val historyIds = repository.watchHistoryIdsFlow().first().toList()
        val existing = _uiState.value.continueWatching.associateBy { it.key }
        // The whole list is replaced, so an entry that fails to load and had no earlier card
        // disappears.
        val items = loadContinueWatchingItems(historyIds, apiKey, existing)
        _uiState.update { it.copy(continueWatching = items) }
    }

    private suspend fun loadContinueWatchingItems(
        historyIds: List<String>,
        apiKey: String?,
        existingItems: Map<String, ContinueWatchingItem>
    ): List<ContinueWatchingItem> = coroutineScope {
        // Only the first 20 history keys are used, each loaded in parallel; awaitAll keeps history
        // order, and entries that came back null are dropped.
        historyIds.take(20).map { mediaKey ->
            async {
                loadContinueWatchingItem(
                    mediaKey = mediaKey,
                    apiKey = apiKey,
                    existingItems = existingItems
                )
            }
        }.awaitAll().filterNotNull()
    }

    private suspend fun loadContinueWatchingItem(
        mediaKey: String,
        apiKey: String?,
        existingItems: Map<String, ContinueWatchingItem>
    ): ContinueWatchingItem? {
        return try {
            // Keys look like prefix_id: "tv_1399" gives "1399"; substringAfter cuts at the first
            // underscore and returns a key without one unchanged.
            val id = mediaKey.substringAfter("_")
            if (mediaKey.startsWith("anime_")) {
                // Anime progress is read with the full key, while movies and series below read it
                // with the bare id; the season is not used for anime.
                val (position, _, episode) = repository.watchProgressFlow(mediaKey).first()
                // On a failed lookup, fall back to the cached or already loaded show
                val anime = try {
                    // A non-numeric id makes toInt throw, which lands in the fallback below.
                    repository.getAnimeShowById(id.toInt())
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // The fallback is the earlier card for this key, then an anime already loaded
                    // in one of the home rows; with neither, the entry is skipped.
                    existingItems[mediaKey]?.anime ?: findLoadedAnime(id)
                } ?: return null
                return ContinueWatchingItem(
                    anime = anime,
                    progress = estimateAnimeWatchProgress(position),
                    positionMs = position,
                    episode = episode
                )
            }
            // Movies and series need a TMDB key; without one they are left out, while anime
            // entries still load.
            if (apiKey.isNullOrBlank()) return null
            // Any key that doesn't start with tv_ is looked up as a movie.
            val isTV = mediaKey.startsWith("tv_")
            val movie = try {
                if (isTV) {
                    repository.getTvShowDetails(apiKey, id).copy(mediaType = "tv")
                } else {
                    repository.getMovieDetails(apiKey, id).copy(mediaType = "movie")
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                existingItems[mediaKey]?.movie
            } ?: return null
            // Example: a series at 1,350,000 ms gives 1,350,000 / 2,700,000 = 0.5; season and
            // episode are kept only for series.
            val (position, season, episode) = repository.watchProgressFlow(id).first()
            ContinueWatchingItem(
                movie = movie,
                progress = estimateWatchProgress(position, isTV),
                positionMs = position,
                season = season.takeIf { isTV },
                episode = episode.takeIf { isTV }
            )
        } catch (error: Exception) {
            // Any other failure, such as reading progress, returns the earlier card for this key,
            // or null when there was none.
            if (error is CancellationException) throw error
            existingItems[mediaKey]
        }
    }

    // An anime from one of the rows already on screen, for when its lookup fails.
    private fun findLoadedAnime(id: String): MegaPlayShow? = _uiState.value.let { state ->
        (state.trendingAnime + state.topAnime + state.recentAnime).firstOrNull { it.animeID == id }
    }

    // Progress without a known duration: measured against a typical length (a 24-minute anime
    // episode, a 45-minute TV episode, a 2-hour film).
    private fun estimateAnimeWatchProgress(positionMs: Long): Float = (positionMs / (24 * 60_000f)).coerceIn(0f, 1f)

    /**
     * Example: a film at 5,400,000 ms gives 5,400,000 / 7,200,000 = 0.75; positions past the
     * typical length give 1, negative ones give 0.
     */
    private fun estimateWatchProgress(positionMs: Long, isTv: Boolean): Float =
        (positionMs / ((if (isTv) 45 else 120) * 60_000f)).coerceIn(0f, 1f)

    // Without a genre: popular movies and TV series, loaded in parallel and mixed in random order.
    // With a genre: movies and TV series of that genre, most popular first.
    suspend fun fetchHomeBrowseMovies(apiKey: String, gId: String?, page: Int): List<TmdbMovie> =
        if (gId == null) coroutineScope {
            val moviesDeferred = async {
                NetworkClient.tmdbApi
                    .discoverMovies(auth = "Bearer $apiKey", sortBy = "popularity.desc", page = page)
                    .results
            }
            // Only series are marked "tv"; movie items keep the mediaType the API returned.
            val tvDeferred = async {
                NetworkClient.tmdbApi
                    .discoverTv(auth = "Bearer $apiKey", sortBy = "popularity.desc", page = page)
                    .results
                    .map { it.copy(mediaType = "tv") }
            }

            val movies = moviesDeferred.await()
            val tvSeries = tvDeferred.await()

            (movies + tvSeries).shuffled()
        } else coroutineScope {
            val moviesDeferred = async {
                // gId must hold a whole number; otherwise toInt throws NumberFormatException and
                // the call fails.
                repository.fetchMoviesByGenre(apiKey, gId.toInt(), page)
            }
            val tvDeferred = async {
                repository.fetchTvByGenre(apiKey, gId.toInt(), page)
            }

            // Both pages are merged and sorted by popularity from high to low, so films and series
            // can alternate within one page.
            val movies = moviesDeferred.await()
            val tvSeries = tvDeferred.await()

            (movies + tvSeries).sortedByDescending { it.popularity }
        }

    // A failed industry request yields an empty section instead of an error.
    suspend fun fetchIndustrySections(apiKey: String): IndustryContent = coroutineScope {
        val bollywood = async {
            try {
                repository.fetchIndustry(apiKey, "bollywood")
            } catch (e: Throwable) {
                emptyList<TmdbMovie>()
            }
        }
        val hollywood = async {
            try {
                repository.fetchIndustry(apiKey, "hollywood")
            } catch (e: Throwable) {
                emptyList<TmdbMovie>()
            }
        }

        val nollywood = async {
            try {
                repository.fetchIndustry(apiKey, "nollywood")
            } catch (e: Throwable) {
                emptyList<TmdbMovie>()
            }
        }

        // Started in a different order from the fields, but passed by name, so each list goes to
        // its own field.
        IndustryContent(hollywood = hollywood.await(), bollywood = bollywood.await(), nollywood = nollywood.await())
    }
}

/**
 * Starts every live TV request in parallel, writes the results in one state update, and then
 * applies the filters. Only an empty channel list is an error; online ids are the union of two
 * sources, and favorites from the server and the device are merged. Each favorite also enters
 * savedIds with a prefix: "42" becomes "livetv_42". The country is set to "Global", which the
 * filter treats as no country test.
 */
internal suspend fun MainViewModel.fetchLiveTvData() {
    coroutineScope {
        val channelsDeferred = async { loadChannels() }
        val categoriesDeferred = async { loadCategories() }
        val onlineDeferred = async { loadOnlineIds() }
        val iptvOrgStreamsDeferred = async { loadIptvOrgStreams() }
        val ratingsDeferred = async { loadRatings() }
        val favoritesDeferred = async { loadFavorites() }
        val historyDeferred = async { loadHistory() }

        val rawChannels = channelsDeferred.await()
        // The exception leaves coroutineScope, which cancels the requests still running, and
        // reaches the caller.
        if (rawChannels.isEmpty()) throw Exception("Failed to load channel list")
        // String hashes are the same on every run, so the same ids always come back in the same
        // order, unrelated to titles or categories.
        val channels = rawChannels.sortedBy { it.id.hashCode() }
        val categories = categoriesDeferred.await()
        val online = (onlineDeferred.await() + iptvOrgStreamsDeferred.await()).toSet()
        val ratings = ratingsDeferred.await()
        // Server favorites merged with the locally stored ones
        val favorites = (favoritesDeferred.await() + UserDataStore.localTvFavorites.toList()).toSet()
        val liveTvSavedKeys = favorites.map { "livetv_$it" }.toSet()
        val history = historyDeferred.await()
        _uiState.value.countryCode

        _uiState.update { s ->
            s.copy(
                liveTvChannels = channels, filteredLiveTvChannels = channels,
                pagedLiveTvChannels = channels.take(30),
                hasMoreLiveTv = channels.size > 30,
                liveTvCategories = categories,
                selectedLiveTvCountry = "Global",
                onlineChannelIds = online.toSet(), tvRatings = ratings,
                favoriteLiveTvIds = favorites,
                savedIds = s.savedIds + liveTvSavedKeys,
                isLoading = false, recentlyWatchedTvIds = history
            )
        }
        // The list was first stored unfiltered; this narrows it again, so a category, search text
        // or filter mode set before the reload still applies.
        applyLiveTvFilters()
    }
}

// The source of a short drama known by its id alone, by the rule of notification links: these prefixes are ReelShort ids,
// the rest DramaBox.
internal fun shortDramaSourceOf(dramaId: String) =
    if (dramaId.startsWith("lanrelin_") || dramaId.startsWith("reelshort_")) "reelshort" else "dramabox"
