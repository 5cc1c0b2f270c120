package com.lanrelin.plus.data

/**
 * Download storage state held in MainUiState. No field of it is read yet.
 */
class DownloadStorage
