package com.lanrelin.plus.viewmodel

/**
 * An entry of MainUiState.unifiedSearchResults. No field of it is read yet.
 */
class UnifiedSearchItem
