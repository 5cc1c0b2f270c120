/*
 * Supplies an effect result whose dispose step performs no cleanup.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class CastButtonNoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
