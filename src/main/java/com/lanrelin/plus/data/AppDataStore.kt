/*
 * Names every key of the app's single Preferences DataStore and fronts all its reads and writes.
 * Each read is a Flow of the store's data mapped by a helper type, and each write is one edit
 * transaction applying a helper. Most calls reach the store through the delegate on the Context
 * passed in, while dataStore goes through the application context saved in
 * LanreLinApplication.onCreate. Per-title keys are built from an id, so each title's progress,
 * season and episode sit under keys of their own.
 */
package com.lanrelin.plus.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lanrelin.plus.LanreLinApplication
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Backed by the file lanrelin_app_data; renaming it would open an empty store and leave the saved
 * values behind.
 */
private val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "lanrelin_app_data")

/**
 * The app's Preferences DataStore. The edits and flow mappings live in the neighbouring
 * AppDataStore*, *Edit, *FlowMap* and *Collector files.
 */
object AppDataStore {

    // The name strings are what is written to disk; changing one orphans the value stored under
    // the old name.
    val TMDB_API_KEY = stringPreferencesKey("tmdb_api_key")
    val THEME_MODE = stringPreferencesKey("theme_mode")
    val ACCENT_COLOR = stringPreferencesKey("accent_color")
    val PLAYBACK_QUALITY = stringPreferencesKey("playback_quality")
    val LANGUAGE = stringPreferencesKey("language")
    val SUBTITLES_ENABLED = booleanPreferencesKey("subtitles_enabled")
    val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
    val REDUCED_MOTION = booleanPreferencesKey("reduced_motion")
    val HYBRID_MODE = booleanPreferencesKey("hybrid_mode")
    // Held as text, although saveDefaultServerIndex takes an Int.
    val DEFAULT_SERVER_INDEX = stringPreferencesKey("default_server_index")
    val SMART_DOWNLOADS_ENABLED = booleanPreferencesKey("smart_downloads_enabled")
    val SUBTITLE_FONT_SIZE = floatPreferencesKey("subtitle_font_size")
    val SUBTITLE_COLOR = intPreferencesKey("subtitle_color")
    val SUBTITLE_BACKGROUND_COLOR = intPreferencesKey("subtitle_background_color")
    val SUBTITLE_VERTICAL_POS = floatPreferencesKey("subtitle_vertical_pos")
    val SUBTITLE_OFFSET_MS = longPreferencesKey("subtitle_offset_ms")
    val TRAILERS_MUTED = booleanPreferencesKey("trailers_muted")
    // Holds JSON text; saveHomeScreenCache with null removes the key rather than storing an empty
    // value.
    val HOME_SCREEN_CACHE = stringPreferencesKey("home_screen_cache")
    val MY_LIST_CACHE = stringPreferencesKey("my_list_cache")
    // A string set: it keeps no order and collapses duplicates.
    val SAVED_IDS = stringSetPreferencesKey("saved_ids")
    val SEARCH_HISTORY = stringPreferencesKey("search_history")
    val WATCH_HISTORY_IDS = stringPreferencesKey("watch_history_ids")
    val DISMISSED_ANNOUNCEMENTS = stringSetPreferencesKey("dismissed_announcements")

    // With id "42" these give "watch_progress_42", "last_season_42" and "last_episode_42", so the
    // store gains keys with each title watched.
    fun watchProgressKey(id: String) = stringPreferencesKey("watch_progress_$id")
    fun lastSeasonKey(id: String) = stringPreferencesKey("last_season_$id")
    fun lastEpisodeKey(id: String) = stringPreferencesKey("last_episode_$id")

    // One store per process, whichever context reaches it.
    val dataStore: DataStore<Preferences>
        get() = LanreLinApplication.appContext!!.appDataStore

    // Each flow emits again on every change to the store and maps the whole Preferences snapshot;
    // what an absent key yields is decided by the helper type.
    fun apiKeyFlow(context: Context): Flow<String> = ApiKeyFlowMapped(context.appDataStore.data)
    fun savedIdsFlow(context: Context): Flow<Set<String>> = SavedIdsFlowMap(context.appDataStore.data)
    fun watchHistoryIdsFlow(context: Context): Flow<List<String>> =
        WatchHistoryIdsFlowMap(context.appDataStore.data)
    fun appPreferencesFlow(context: Context): Flow<AppPreferences> =
        AppPreferencesFlowMapped(context.appDataStore.data)
    // The store is collected inside a flow builder so the collector can emit into this flow; it
    // emits whatever HomeScreenCacheCollector forwards.
    fun homeScreenCacheFlow(context: Context): Flow<String?> =
        flow { context.appDataStore.data.collect(HomeScreenCacheCollector(this)) }
    fun myListCacheFlow(context: Context): Flow<List<MyListItem>> =
        flow { context.appDataStore.data.collect(MyListCacheCollector(this)) }
    fun searchHistoryFlow(context: Context): Flow<List<String>> =
        SearchHistoryFlowMap(context.appDataStore.data)
    fun watchHistoryFlow(context: Context, movieId: String): Flow<Triple<Long, Int, Int>> =
        WatchHistoryFlowMap(context.appDataStore.data, movieId)

    // A null removes the key, so readers see no cache at all rather than an empty string.
    suspend fun saveHomeScreenCache(context: Context, json: String?) {
        context.appDataStore.edit { if (json == null) it.remove(HOME_SCREEN_CACHE) else saveHomeScreenCache(it, json) }
    }
    // Every edit block sees the current values and its changes are written together, and the call
    // returns once the write is done.
    suspend fun saveApiKey(context: Context, value: String) {
        context.appDataStore.edit { saveApiKey(it, value) }
    }
    suspend fun saveThemeMode(context: Context, value: String) {
        context.appDataStore.edit { it.saveThemeMode(value) }
    }
    suspend fun saveAccentColor(context: Context, value: String) {
        context.appDataStore.edit { saveAccentColor(it, value) }
    }
    suspend fun setMyListCache(context: Context, items: List<MyListItem>) {
        // Edit objects such as MyListCacheEdit are transform blocks, just like the lambdas used
        // elsewhere.
        context.appDataStore.edit(MyListCacheEdit(items))
    }
    suspend fun savePlaybackQuality(context: Context, value: String) {
        context.appDataStore.edit { savePlaybackQuality(it, value) }
    }
    suspend fun saveLanguage(context: Context, value: String) {
        context.appDataStore.edit { saveLanguage(it, value) }
    }
    suspend fun saveSubtitlesEnabled(context: Context, value: Boolean) {
        context.appDataStore.edit { it.saveSubtitlesEnabled(value) }
    }
    suspend fun saveNotificationsEnabled(context: Context, value: Boolean) {
        context.appDataStore.edit { saveNotificationsEnabled(it, value) }
    }
    suspend fun saveReducedMotion(context: Context, value: Boolean) {
        context.appDataStore.edit { it.saveReducedMotion(value) }
    }
    suspend fun saveStartTrailersMuted(context: Context, value: Boolean) {
        context.appDataStore.edit { it.saveStartTrailersMuted(value) }
    }
    suspend fun saveHybridMode(context: Context, value: Boolean) {
        context.appDataStore.edit { saveHybridMode(it, value) }
    }
    suspend fun saveDefaultServerIndex(context: Context, value: Int) {
        context.appDataStore.edit { saveDefaultServerIndex(it, value) }
    }
    suspend fun saveSubtitleOffsetMs(context: Context, offsetMs: Long) {
        context.appDataStore.edit { it.saveSubtitleOffsetMs(offsetMs) }
    }
    suspend fun setSavedIds(context: Context, ids: Set<String>) {
        context.appDataStore.edit(SavedIdsEdit(ids))
    }
    // Season and episode default to null for films; all four values go to the helper inside one
    // edit, so position and episode are written together.
    suspend fun saveWatchProgress(context: Context, movieId: String, positionMs: Long, season: Int? = null, episode: Int? = null) {
        context.appDataStore.edit { it.saveWatchProgress(positionMs, movieId, season, episode) }
    }
    suspend fun saveAnimeWatchProgress(context: Context, mediaKey: String, episode: Int, positionMs: Long) {
        context.appDataStore.edit { saveAnimeWatchProgress(it, positionMs, mediaKey, episode) }
    }
    suspend fun clearWatchHistory(context: Context) {
        context.appDataStore.edit(ClearWatchHistoryEdit)
    }
    // The query is trimmed before it is stored, and removeSearchQuery trims too, so " Dune " and
    // "Dune" reach both helpers as the same text.
    suspend fun addSearchQuery(context: Context, query: String) {
        context.appDataStore.edit(AddSearchQueryEdit(query.trim()))
    }
    suspend fun removeSearchQuery(context: Context, query: String) {
        context.appDataStore.edit { removeSearchQuery(it, query.trim()) }
    }
    suspend fun clearSearchHistory(context: Context) {
        context.appDataStore.edit(ClearSearchHistoryEdit)
    }
    suspend fun saveSubtitleStyle(context: Context, size: Float, color: Int, bgColor: Int) {
        context.appDataStore.edit { it.saveSubtitleStyle(size, color, bgColor) }
    }
    // Runs ClearAllDataEdit as a single transaction.
    suspend fun clearAllData(context: Context) {
        context.appDataStore.edit(ClearAllDataEdit)
    }
}
