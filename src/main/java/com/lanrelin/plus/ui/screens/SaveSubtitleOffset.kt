/*
 * Saves the subtitle offset in milliseconds to the app's data store.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import com.lanrelin.plus.data.AppDataStore

private suspend fun saveSubtitleOffset(context: Context, offset: Long) {
    AppDataStore.saveSubtitleOffsetMs(context, offset)
}
