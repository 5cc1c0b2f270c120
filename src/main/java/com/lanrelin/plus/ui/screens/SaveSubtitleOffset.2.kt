/*
 * Saves the subtitle offset, in milliseconds, through AppDataStore.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import com.lanrelin.plus.data.AppDataStore

suspend fun saveSubtitleOffset(context: Context, offset: Long) {
    AppDataStore.saveSubtitleOffsetMs(context, offset)
}
