/*
 * Persists the current position as watch progress for the active download id, which must be
 * non-null or the call throws.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.AppDataStore

suspend fun saveProgressOnExit(context: Context, activeDownloadId: MutableState<String?>, currentPosition: MutableLongState) {
    AppDataStore.saveWatchProgress(context, activeDownloadId.value!!, currentPosition.longValue)
}
