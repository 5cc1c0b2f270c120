package com.lanrelin.plus.viewmodel

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.data.LanguageManager
import com.lanrelin.plus.data.UserDataStore
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The saved preferences, copied into the state the screens, the theme and the activity's locale switch read.
internal suspend fun MainViewModel.collectAppPreferences() {
    repository.appPreferencesFlow().collect { p ->
        _uiState.update {
            it.copy(
                themeMode = p.themeMode, accentColor = p.accentColor, playbackQuality = p.playbackQuality,
                languagePreference = p.language, subtitlesEnabled = p.subtitlesEnabled, notificationsEnabled = p.notificationsEnabled,
                reducedMotion = p.reducedMotion, startTrailersMuted = p.trailersMuted, defaultServerIndex = p.defaultServerIndex
            )
        }
    }
}

// The app language: LanguageManager (texts and TMDB language) and the LANGUAGE preference, which
// MainActivity turns into the locale.
fun MainViewModel.changeLanguage(code: String) {
    val language = LanguageManager.setLanguage(getApplication<Application>(), code)
    viewModelScope.launch { AppDataStore.saveLanguage(getApplication<Application>(), language.displayName) }
}

fun MainViewModel.clearCache() = viewModelScope.launch {
    val cleared = repository.clearCache()
    _uiState.update { it.copy(settingsMessage = if (cleared) "Cache cleared" else "Could not clear the cache") }
}

fun MainViewModel.clearWatchHistory() = viewModelScope.launch {
    AppDataStore.clearWatchHistory(getApplication<Application>())
    _uiState.update { it.copy(continueWatching = emptyList(), settingsMessage = "Watch history cleared") }
}

fun MainViewModel.clearSearchHistory() = viewModelScope.launch {
    AppDataStore.clearSearchHistory(getApplication<Application>())
    _uiState.update { it.copy(settingsMessage = "Search history cleared") }
}

// Every preference, history and local list back to its default; the language too.
fun MainViewModel.eraseAllData() = viewModelScope.launch {
    val app = getApplication<Application>()
    AppDataStore.clearAllData(app)
    UserDataStore.eraseAllData()
    LanguageManager.setLanguage(app, "en")
    _uiState.update { it.copy(continueWatching = emptyList(), settingsMessage = "All data erased") }
}
