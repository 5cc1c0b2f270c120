/*
 * Fills the OTT provider screen: a fixed provider list, a batch of rows fetched concurrently (the
 * provider's movies and shows plus rows by genre), a paged "More from" list that starts once the
 * rows are in, and a search over whatever has been loaded. Two WeakHashMaps keep each view model's
 * in-flight jobs so opening another provider cancels the previous loads, and their weak keys do
 * not keep a view model reachable. loadOttContent resets every row and the paging before it
 * starts, and loadMoreFromOtt treats an ottNextPage of 0 as the end.
 */
package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.TmdbMovie
import java.util.WeakHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The streaming services the OTT screen lists, by their TMDB watch-provider ids.
val ottProviders = listOf(
    OttProvider("Netflix", 8, "#E50914", "https://media.streaming.example/s/uploads/ott/netflix.png"),
    OttProvider("Amazon Prime Video", 9, "#00A8E1", "https://media.streaming.example/s/uploads/ott/prime.png"),
    OttProvider("Disney Plus", 337, "#113CCF", "https://media.streaming.example/s/uploads/ott/disney.png"),
    OttProvider("Apple TV Plus", 350, "#A2AAAD", "https://media.streaming.example/s/uploads/ott/appletv.png"),
    OttProvider("Hulu", 15, "#1CE783", "https://media.streaming.example/s/uploads/ott/hulu.png"),
)

// The OTT loads in flight for each view model, so a newly opened provider can cancel the previous one's.
private val ottContentJobs = WeakHashMap<MainViewModel, Job>()
private val moreFromOttJobs = WeakHashMap<MainViewModel, Job>()

/**
 * Navigates first, then starts the loads for the new provider.
 */
fun MainViewModel.openOttDetail(provider: OttProvider) {
    navigateTo(Screen.OttDetail(provider))
    loadOttContent(provider)
}

// The provider's catalogue in the user's region (TMDB discover with_watch_providers/watch_region), row by row.
fun MainViewModel.loadOttContent(provider: OttProvider) {
    val empty = emptyList<TmdbMovie>()
    // Every row, the paging and the search are cleared so the previous provider's titles never
    // show; paging restarts at page 1 with isMoreFromOttLoading false, even if a page was cut off
    // mid-load.
    _uiState.update {
        it.copy(
            isLoading = true, isRefreshingOtt = true, ottMovies = empty, ottTvShows = empty, ottAction = empty, ottCrime = empty,
            ottRomance = empty, ottThriller = empty, ottHorror = empty, ottDrama = empty, ottAdventure = empty, ottScifi = empty,
            ottAnimation = empty, ottComedy = empty, ottFantasy = empty, ottMystery = empty, ottFamily = empty,
            ottDocumentary = empty, ottWar = empty, ottMusic = empty, moreFromOtt = empty, ottNextPage = 1, isMoreFromOttLoading = false,
            ottSearchQuery = "", ottSearchResults = empty, isSearchingOtt = false
        )
    }
    // Both earlier jobs are cancelled before the new one starts; the paging job is separate from
    // the content job.
    ottContentJobs.remove(this)?.cancel()
    moreFromOttJobs.remove(this)?.cancel()
    ottContentJobs[this] = viewModelScope.launch {
        val apiKey = _uiState.value.apiKey
        val region = _uiState.value.userRegion
        val id = provider.tmdbId
        coroutineScope {
            // A failed genre row becomes an empty list and does not fail the whole batch; the
            // movies and TV rows do the same.
            fun genre(genreId: Int) = async { runCatching { repository.fetchMoviesByGenreAndProvider(apiKey, genreId, id, region = region) }.getOrDefault(empty) }
            val movies = async { runCatching { repository.fetchMoviesByProvider(apiKey, id, region = region) }.getOrDefault(empty) }
            val tv = async { runCatching { repository.fetchTvByProvider(apiKey, id, region = region) }.getOrDefault(empty) }
            val action = genre(28); val romance = genre(10749); val horror = genre(27); val adventure = genre(12)
            val animation = genre(16); val fantasy = genre(14); val mystery = genre(9648); val music = genre(10402)
            val crime = async { loadCrimeMovies(apiKey, id, region) }
            val drama = async { loadDramaMovies(apiKey, id, region) }
            val comedy = async { loadComedyMovies(apiKey, id, region) }
            val family = async { loadFamilyMovies(apiKey, id, region) }
            val documentary = async { loadDocumentaryMovies(apiKey, id, region) }
            val thriller = async { OttThrillerFetch(this@loadOttContent, apiKey, id, region).fetch() }
            val scifi = async { OttScifiFetch(this@loadOttContent, apiKey, id, region).fetch() }
            val war = async { OttWarFetch(this@loadOttContent, apiKey, id, region).fetch() }
            // Every row is awaited before one update, so all rows appear together when the slowest
            // one finishes.
            val m = movies.await(); val t = tv.await(); val a = action.await(); val c = crime.await(); val r = romance.await()
            val th = thriller.await(); val h = horror.await(); val d = drama.await(); val ad = adventure.await(); val s = scifi.await()
            val an = animation.await(); val co = comedy.await(); val f = fantasy.await(); val my = mystery.await()
            val fa = family.await(); val doc = documentary.await(); val w = war.await(); val mu = music.await()
            _uiState.update {
                it.copy(
                    isLoading = false, isRefreshingOtt = false, ottMovies = m, ottTvShows = t, ottAction = a, ottCrime = c,
                    ottRomance = r, ottThriller = th, ottHorror = h, ottDrama = d, ottAdventure = ad, ottScifi = s,
                    ottAnimation = an, ottComedy = co, ottFantasy = f, ottMystery = my, ottFamily = fa,
                    ottDocumentary = doc, ottWar = w, ottMusic = mu
                )
            }
        }
        // Paging starts only after the rows are written, and runs as its own job.
        loadMoreFromOtt(provider)
    }
}

// "More from <provider>": its movies and shows a page at a time, most popular first; an empty page ends it.
fun MainViewModel.loadMoreFromOtt(provider: OttProvider) {
    val state = _uiState.value
    // Ignored while a page is loading or once the end has been reached.
    if (state.isMoreFromOttLoading || state.ottNextPage == 0) return
    val page = state.ottNextPage
    _uiState.update { it.copy(isMoreFromOttLoading = true) }
    // The state snapshot from the call is used, so the apiKey and region are those current at that
    // moment.
    moreFromOttJobs[this] = viewModelScope.launch {
        val items = coroutineScope {
            // Movies and shows for the page are fetched together; a failure gives an empty list,
            // which the update below treats as the end.
            val movies = async { runCatching { repository.fetchMoviesByProvider(state.apiKey, provider.tmdbId, page, state.userRegion) }.getOrDefault(emptyList()) }
            val tv = async { runCatching { repository.fetchTvByProvider(state.apiKey, provider.tmdbId, page, state.userRegion) }.getOrDefault(emptyList()) }
            (movies.await() + tv.await()).sortedByDescending { it.popularity ?: 0.0 }
        }
        // Items already shown are dropped by watchlistKey: 20 fetched with 3 already present
        // appends 17, while an empty page sets ottNextPage to 0.
        _uiState.update {
            it.copy(
                moreFromOtt = (it.moreFromOtt + items).distinctBy { m -> m.watchlistKey },
                isMoreFromOttLoading = false, ottNextPage = if (items.isEmpty()) 0 else page + 1
            )
        }
    }
}

// Searches the provider's catalogue as loaded; a blank query shows no results.
fun MainViewModel.searchOtt(query: String) {
    // The trimmed text is matched, but the raw query is stored for the field.
    val q = query.trim()
    _uiState.update { s ->
        val catalogue = listOf(
            s.ottMovies, s.ottTvShows, s.ottAction, s.ottCrime, s.ottRomance, s.ottThriller, s.ottHorror, s.ottDrama,
            s.ottAdventure, s.ottScifi, s.ottAnimation, s.ottComedy, s.ottFantasy, s.ottMystery, s.ottFamily,
            s.ottDocumentary, s.ottWar, s.ottMusic, s.moreFromOtt
        ).flatten().distinctBy { it.watchlistKey }
        // Case-insensitive substring match on displayTitle across all loaded rows, each title
        // once: "crown" finds "The Crown".
        val results = if (q.isEmpty()) emptyList() else catalogue.filter { it.displayTitle.contains(q, ignoreCase = true) }
        s.copy(ottSearchQuery = query, ottSearchResults = results, isSearchingOtt = false)
    }
}
