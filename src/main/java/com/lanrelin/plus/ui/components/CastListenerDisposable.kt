/*
 * Unregisters a cast state listener from the shared cast context when its effect is disposed,
 * using the held activity to obtain that context.
 */
package com.lanrelin.plus.ui.components

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastStateListener

internal class CastListenerDisposable(
    private val activity: AppCompatActivity,
    private val listener: CastStateListener
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception thrown while getting the context or removing the listener is ignored, so
        // dispose itself never throws.
        try {
            CastContext.getSharedInstance(activity).removeCastStateListener(listener)
        } catch (_: Exception) {
        }
    }
}
