/*
 * Load states: in progress, a list of clips, or an error message.
 */
package com.lanrelin.plus.ui.clips

import com.lanrelin.plus.domain.model.Clip

sealed interface ClipsUiState {
    object Loading : ClipsUiState
    data class Success(val clips: List<Clip>) : ClipsUiState
    data class Error(val message: String) : ClipsUiState
}
