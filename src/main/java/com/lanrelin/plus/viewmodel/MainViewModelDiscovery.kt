/*
 * Keeps the discovery part of MainUiState in step with remote lookups: reminder toggles, a search
 * across several sources, a title's details with its seasons and awards, and paged browse grids.
 * Each public function first writes a loading or cleared state, then launches in viewModelScope
 * and writes its results through _uiState.update. Since a later call can finish before an earlier
 * one, the search, details, season and grid writes first check that the state still belongs to
 * their own request, and leave it untouched otherwise. Search keeps each source's results apart,
 * and withSearchMode builds the visible searchResults from them, so switching mode needs no new
 * fetch.
 */
package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.CustomSourcesRepository
import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.ReminderRepository
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.TmdbSeasonSummary
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.WikidataService
import com.lanrelin.plus.data.applyMetaOverride
import com.lanrelin.plus.ui.screens.EpisodeNumberComparator
import com.lanrelin.plus.ui.screens.SeasonNumberComparator
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ─── Reminders ("movie:123" / "tv:45" keys, as my_reminders.php gives them) ───
internal fun reminderKey(movie: TmdbMovie) = "${if (movie.isTv) "tv" else "movie"}:${movie.tmdbID}"

/**
 * The current state is read before launching and passed to the repository, which answers whether
 * the title is reminded now; remindedKeys follows that answer, so a failed call changes nothing. A
 * movie with tmdbID 123 uses the key "movie:123", and a show's date falls back to firstAirDate.
 */
fun MainViewModel.toggleReminder(movie: TmdbMovie) {
    val key = reminderKey(movie)
    val reminded = key in _uiState.value.remindedKeys
    viewModelScope.launch {
        ReminderRepository().toggle(movie.tmdbID, if (movie.isTv) "tv" else "movie", movie.releaseDate ?: movie.firstAirDate, reminded)
            .onSuccess { now -> _uiState.update { it.copy(remindedKeys = if (now) it.remindedKeys + key else it.remindedKeys - key) } }
    }
}

/**
 * Guests skip the fetch entirely, and a failed fetch also leaves remindedKeys as it was.
 */
fun MainViewModel.loadRemindedKeys() {
    if (!UserDataStore.isLoggedIn) return
    viewModelScope.launch {
        ReminderRepository().getRemindedKeys().onSuccess { keys -> _uiState.update { it.copy(remindedKeys = keys) } }
    }
}

// ─── Search: TMDB movies and shows, Jikan's anime, TMDB's people and IMDb's titles; the mode picks what shows;
// a blank query clears the results and asks nothing ───
fun MainViewModel.search(query: String) {
    val trimmed = query.trim()
    // The raw text is stored so the field shows exactly what was typed; only the trimmed form is
    // fetched and compared.
    _uiState.update { it.copy(searchQuery = query) }
    // A query such as "   " trims to empty, so every result list is cleared and nothing is
    // launched.
    if (trimmed.isEmpty()) {
        _uiState.update { it.copy(searchResults = emptyList(), tmdbSearchResults = emptyList(), imdbSearchResults = emptyList(),
            animeSearchResults = emptyList(), personSearchResults = emptyList(), isSearching = false) }
        return
    }
    viewModelScope.launch {
        _uiState.update { it.copy(isSearching = true) }
        val apiKey = _uiState.value.apiKey
        // The five lookups run concurrently; movie and TV results are tagged with mediaType so
        // withSearchMode can split them later.
        val movies = async { searchMoviesDeferred(this@search, apiKey, trimmed).map { it.copy(mediaType = "movie") } }
        val tv = async { searchTvDeferred(this@search, apiKey, trimmed).map { it.copy(mediaType = "tv") } }
        val anime = async { runCatching { repository.searchAnime(trimmed) }.getOrDefault(emptyList()) }
        val people = async { searchPersonDeferred(apiKey, trimmed) }
        val imdb = async { searchImdbDeferred(trimmed) }
        // Titles with no popularity count as 0.0 and sink below every ranked title.
        val results = (movies.await() + tv.await()).sortedByDescending { it.popularity ?: 0.0 }
        // Saving the query to history may fail without holding back the results.
        runCatching { repository.addSearchQuery(trimmed) }
        _uiState.update {
            // A response for a query the user has since changed is dropped; both sides are
            // trimmed, so "dune " and "dune" count as the same search.
            if (it.searchQuery.trim() != trimmed) return@update it
            // withSearchMode is reapplied with the current mode so searchResults is rebuilt from
            // the new lists.
            it.copy(isSearching = false, tmdbSearchResults = results, animeSearchResults = anime.await(), personSearchResults = people.await(),
                imdbSearchResults = imdb.await()).withSearchMode(it.searchMode)
        }
    }
}

// The titles a search mode shows (IMDb's too for ALL); anime and people show in their modes and in ALL.
private fun MainUiState.withSearchMode(mode: SearchMode) = copy(searchMode = mode, searchResults = when (mode) {
    SearchMode.ALL -> tmdbSearchResults + imdbSearchResults
    SearchMode.MOVIES -> tmdbSearchResults.filter { m -> m.mediaType == "movie" }
    SearchMode.TV -> tmdbSearchResults.filter { m -> m.mediaType == "tv" }
    // These modes leave searchResults empty; their results stay in animeSearchResults and
    // personSearchResults.
    SearchMode.ANIME, SearchMode.ACTOR -> emptyList()
})

/**
 * Only re-derives searchResults from the lists already stored; nothing is fetched.
 */
fun MainViewModel.setSearchMode(mode: SearchMode) = _uiState.update { it.withSearchMode(mode) }

// ─── Details: TMDB details, the backend's override, the first season's episodes and the awards ───
fun MainViewModel.loadDetails(movie: TmdbMovie) {
    // The passed title shows at once, and the previous title's season, episodes, awards and
    // recommendations are cleared so none of them linger.
    _uiState.update { it.copy(details = movie, detailsAwards = null, detailsSeason = null, currentSeasonEpisodes = emptyList(), similarMovies = emptyList(), recommendations = emptyList()) }
    viewModelScope.launch {
        val apiKey = _uiState.value.apiKey
        val id = movie.tmdbID.toString()
        // If the details request fails, the passed title is used as it is.
        val full = runCatching {
            if (movie.isTv) repository.getTvShowDetails(apiKey, id).copy(mediaType = "tv")
            else repository.getMovieDetails(apiKey, id).copy(mediaType = "movie")
        }.getOrNull() ?: movie
        // The backend override is applied before the device-added seasons are merged in.
        val shown = full.applyMetaOverride(CustomSourcesRepository().getMetaOverride(id, if (full.isTv) "tv" else "movie")).withAddedSeasons()
        // Written only while the screen still shows this tmdbID; similarMovies comes from the
        // recommendations inside the details response.
        _uiState.update { if (it.details?.tmdbID == movie.tmdbID) it.copy(details = shown, similarMovies = shown.recommendations?.results.orEmpty()) else it }
        // Runs in a child coroutine with failures swallowed, so it neither delays nor breaks the
        // season and awards steps.
        launch { runCatching { GenreRecommendationsLoader(shown, this@loadDetails).load() } }
        // The first season numbered above 0 is loaded, otherwise the first listed: seasons [0, 1,
        // 2] load 1, [0] alone loads 0, and no seasons loads nothing.
        shown.seasons?.map { it.seasonNumber }?.let { seasons -> (seasons.firstOrNull { it > 0 } ?: seasons.firstOrNull())?.let { loadSeason(shown, it) } }
        val imdbId = shown.externalIds?.imdbId
        if (!imdbId.isNullOrBlank()) {
            // Awards are only looked up when an IMDb id is present, and are kept only if the same
            // title is still shown.
            val awards = WikidataService.fetchMediaAwards(imdbId)
            _uiState.update { if (it.details?.tmdbID == movie.tmdbID) it.copy(detailsAwards = awards) else it }
        }
    }
}

// Seasons added on this device ("Report missing season") are listed with the show's own.
private fun TmdbMovie.withAddedSeasons(): TmdbMovie {
    if (!isTv) return this
    val own = seasons.orEmpty()
    // Device-added numbers already in the show's list are dropped: own [1, 2] with added [2, 3]
    // adds only 3.
    val added = UserDataStore.getCustomSeasons(tmdbID).filter { n -> own.none { it.seasonNumber == n } }.map { TmdbSeasonSummary(it) }
    // With nothing added the same object is returned; otherwise the merged list is sorted by
    // SeasonNumberComparator.
    return if (added.isEmpty()) this else copy(seasons = (own + added).sortedWith(SeasonNumberComparator()))
}

fun MainViewModel.loadSeason(show: TmdbMovie, season: Int) {
    // Setting detailsSeason first lets a later season choice supersede this one when the write
    // below checks it.
    _uiState.update { it.copy(detailsSeason = season) }
    viewModelScope.launch {
        // A failed fetch gives an empty list, so only the device-added episodes show.
        val fetched = runCatching { repository.fetchTvSeason(_uiState.value.apiKey, show.tmdbID, season).episodes }.getOrDefault(emptyList())
        // Episodes added on this device ("Report missing episode") are listed with the season's own.
        val added = UserDataStore.getCustomEpisodes(show.tmdbID, season).filter { ep -> fetched.none { it.episodeNumber == ep.episodeNumber } }
        val episodes = (fetched + added).sortedWith(EpisodeNumberComparator())
        // Written only if the same show and season are still selected.
        _uiState.update { if (it.detailsSeason == season && it.details?.tmdbID == show.tmdbID) it.copy(currentSeasonEpisodes = episodes) else it }
    }
}

// ─── Grids by genre, year, network or studio, a page at a time; an empty page ends the grid ───
fun MainViewModel.loadBrowseGrid(title: String, genreId: Int?, year: Int?, reset: Boolean, networkId: Int? = null, companyId: Int? = null) {
    val current = _uiState.value.homeBrowse
    // networkId and companyId are not compared, so grids that differ only in them need reset or a
    // different title to start over.
    val fresh = reset || current.genreId != genreId || current.year != year || current.title != title
    // A continuing grid ignores calls while a page loads or after an empty page.
    if (!fresh && (current.isLoading || current.endReached)) return
    val page = if (fresh) 1 else current.nextPage
    _uiState.update {
        // A fresh grid drops the earlier items and starts at page 1.
        it.copy(homeBrowse = if (fresh) HomeBrowseUiState(title = title, genreId = genreId, year = year, isLoading = true) else current.copy(isLoading = true))
    }
    viewModelScope.launch {
        val apiKey = _uiState.value.apiKey
        val result = runCatching {
            // A genre takes precedence over a network, and a network over year and company.
            if (genreId != null) fetchHomeBrowseMovies(apiKey, genreId.toString(), page)
            else if (networkId != null) NetworkClient.tmdbApi.discoverTv("Bearer $apiKey", sortBy = "popularity.desc", page = page, withNetworks = networkId.toString())
                .results.map { it.copy(mediaType = "tv") }
            else NetworkClient.tmdbApi.discoverMovies("Bearer $apiKey", sortBy = "popularity.desc", page = page, year = year?.toString(), withCompanies = companyId?.toString())
                .results.map { it.copy(mediaType = "movie") }
        }
        _uiState.update {
            val b = it.homeBrowse
            // A response for a grid replaced in the meantime is dropped.
            if (b.title != title || b.genreId != genreId || b.year != year) return@update it
            // Success appends deduplicated by watchlistKey and ends the grid on an empty page;
            // failure keeps the items and nextPage, so the next call retries the same page.
            result.fold(
                { movies -> it.copy(homeBrowse = b.copy(movies = (b.movies + movies).distinctBy { m -> m.watchlistKey }, nextPage = page + 1, isLoading = false, endReached = movies.isEmpty(), errorMessage = null)) },
                { e -> it.copy(homeBrowse = b.copy(isLoading = false, errorMessage = com.lanrelin.plus.util.sanitizeErrorMessage(e))) }
            )
        }
    }
}
