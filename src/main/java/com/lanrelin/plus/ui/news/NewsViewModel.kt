/*
 * Loads news through FootballRepository and exposes it as a read-only StateFlow of NewsUiState.
 * Loading starts in init, so the screen never has to trigger the first load.
 */
package com.lanrelin.plus.ui.news

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.FootballRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NewsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FootballRepository(application.applicationContext)

    private val _uiState = MutableStateFlow<NewsUiState>(NewsUiState.Loading)
    val uiState: StateFlow<NewsUiState> = _uiState.asStateFlow()

    init {
        loadNews()
    }

    fun loadNews(lang: String = "en") {
        viewModelScope.launch {
            // Resets to Loading first, so a reload shows progress instead of stale news.
            _uiState.value = NewsUiState.Loading
            // Each emitted list replaces the state, so a later empty list turns Success into
            // Empty.
            repository.getNews(lang).collect { newsList ->
                if (newsList.isEmpty()) {
                    _uiState.value = NewsUiState.Empty
                } else {
                    _uiState.value = NewsUiState.Success(newsList)
                }
            }
        }
    }
}
