/*
 * The four states the news screen renders: loading, a news list, an error message, or no news.
 */
package com.lanrelin.plus.ui.news

import com.lanrelin.plus.model.NewsItemDto

sealed interface NewsUiState {
    object Loading : NewsUiState
    data class Success(val news: List<NewsItemDto>) : NewsUiState
    data class Error(val message: String) : NewsUiState
    object Empty : NewsUiState
}
