package com.lanrelin.plus.data

/** Where a download stands, as its list and the player show it. */
enum class DownloadStatus { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED }
