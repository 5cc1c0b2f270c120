package com.lanrelin.plus.viewmodel

/**
 * An entry of MainUiState.localVideos and filteredLocalVideos. No field of it is read yet.
 */
class LocalVideoItem
