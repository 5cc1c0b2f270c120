package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.FrameLayout

import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * A [WebChromeClient] that handles native Android [onShowCustomView] fullscreen.
 *
 * The video is hosted as a native view on top of the decor view, system bars are hidden
 * and the screen is locked to landscape while fullscreen is active.
 */
class FullscreenChromeClient(
    private val activity: Activity,
    private val isFullScreen: MutableState<Boolean>,
    private val hideCustomView: MutableState<(() -> Unit)?>
) : WebChromeClient() {

    /**
     * Non-null exactly while fullscreen is showing.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    init {
        // Expose a callback that leaves fullscreen
        hideCustomView.value = { onHideCustomView() }
    }

    /**
     * A request that also asks for other resources gets only the protected-media part; one with
     * none of it is denied outright.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        // Only protected media playback (EME/DRM) is granted to embedded players
        val playbackResources = request.resources
            .filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
            .toTypedArray()
        if (playbackResources.isNotEmpty()) {
            request.grant(playbackResources)
        } else {
            request.deny()
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second view is never attached; its callback is told at once that it is hidden, so the
        // page stops waiting on it.
        if (customView != null) {
            // Already in fullscreen – reject duplicate requests
            callback?.onCustomViewHidden()
            return
        }

        customView = view
        customViewCallback = callback

        // The cast requires the decor view to be a FrameLayout; otherwise it throws
        // ClassCastException.
        val decorView = activity.window.decorView as FrameLayout

        // Add the video view to the platform decor view (above all other app layers)
        decorView.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Hide system bars (status bar, navigation bar)
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        val insetsController = WindowInsetsControllerCompat(activity.window, decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Bars swiped in show only briefly and hide again, so fullscreen holds.
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Notify Compose that fullscreen is active
        isFullScreen.value = true

        // Lock to landscape
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * Also runs when nothing is showing: removal and callback are skipped, but bars, layout and
     * orientation are still reset.
     */
    override fun onHideCustomView() {
        val decorView = activity.window.decorView as FrameLayout

        customView?.let { decorView.removeView(it) }
        customView = null

        // Restore system bars
        WindowCompat.setDecorFitsSystemWindows(activity.window, true)
        val insetsController = WindowInsetsControllerCompat(activity.window, decorView)
        insetsController.show(WindowInsetsCompat.Type.systemBars())

        // The WebView hears the view is gone only after removal; clearing the callback makes it
        // fire once.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null

        // Restore Compose layout
        isFullScreen.value = false

        // Back to portrait
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
