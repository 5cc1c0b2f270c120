package com.lanrelin.plus.data

/**
 * Download manager settings held in MainUiState. No field of it is read yet.
 */
class DownloadSettings
