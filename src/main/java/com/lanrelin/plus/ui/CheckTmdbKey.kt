/*
 * Wraps the TMDB key check as a callable object; when the key manager supplies a new key, the view
 * model saves it.
 */
package com.lanrelin.plus.ui

import android.content.Context
import com.lanrelin.plus.data.TmdbKeyManager
import com.lanrelin.plus.viewmodel.MainViewModel

internal class CheckTmdbKey(
    private val context: Context,
    private val viewModel: MainViewModel
) {
    operator fun invoke() {
        TmdbKeyManager.checkAndUpdateKeyIfNeeded(context) { newKey: String -> viewModel.saveApiKey(newKey)
        }
    }
}
