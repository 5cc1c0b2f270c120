package com.lanrelin.plus.ui.screens

import android.content.Context

import com.lanrelin.plus.data.AppDataStore

// Helper function to save subtitle offset
suspend fun saveSubtitleOffset(context: Context, offsetMs: Long) {
    // The offset is in milliseconds and is passed through unchanged.
    AppDataStore.saveSubtitleOffsetMs(context, offsetMs)
}
