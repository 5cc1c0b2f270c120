package com.lanrelin.plus.ui.components

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener

/**
 * A player's cast button: a MediaRouteButton set up by CastButtonFactory, hidden by a CastStateListener while no Cast
 * device is around. Without a CastContext (no Play services) the listener is not added, as CastListenerDisposable's
 * own catch expects, and CastButtonNoOpDisposable has nothing to undo.
 */
@Composable
fun CastButton(modifier: Modifier = Modifier) {
    val activity = LocalContext.current as? AppCompatActivity
    var devicesAround by remember { mutableStateOf(true) }
    DisposableEffect(activity) {
        if (activity == null) return@DisposableEffect CastButtonNoOpDisposable()
        val listener = CastStateListener { devicesAround = it != CastState.NO_DEVICES_AVAILABLE }
        try {
            CastContext.getSharedInstance(activity).addCastStateListener(listener)
            CastListenerDisposable(activity, listener)
        } catch (_: Exception) {
            CastButtonNoOpDisposable()
        }
    }
    if (devicesAround) AndroidView(
        factory = { ctx -> MediaRouteButton(ctx).apply { runCatching { CastButtonFactory.setUpMediaRouteButton(ctx, this) } } },
        modifier = modifier
    )
}
