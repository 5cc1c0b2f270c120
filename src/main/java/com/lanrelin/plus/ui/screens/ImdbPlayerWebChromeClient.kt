/*
 * Lets the player WebView show HTML5 fullscreen video by placing the page's custom view over the
 * activity's decor view. Entering fullscreen hides the system bars, forces landscape and sets the
 * shared fullscreen flag; leaving reverses each step and forces portrait. The constructor
 * publishes a hide function through shared state so other code can leave fullscreen. Permission
 * requests are granted only for protected-media IDs.
 */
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
 * Handles WebChromeClient for the IMDB player WebView.
 * Manages fullscreen video, permissions, and custom view display.
 */
internal class ImdbPlayerWebChromeClient(
    private val activity: Activity,
    private val isFullScreenState: MutableState<Boolean>,
    hideCustomViewState: MutableState<(() -> Unit)?>
) : WebChromeClient() {
    /**
     * Holds the view currently shown fullscreen; a non-null value means fullscreen is active.
     */
    private var customView: View? = null
    /**
     * The WebView's callback, kept so the page can be told when fullscreen ends.
     */
    private var customViewCallback: CustomViewCallback? = null

    /**
     * Stores a lambda that calls onHideCustomView, so outside code can exit fullscreen the same
     * way the page does.
     */
    init {
        // Keep a reference to the hideCustomView function
        hideCustomViewState.value = { onHideCustomView() }
    }

    /**
     * Any resources other than protected media ID are dropped; if nothing is left, the whole
     * request is denied.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val allowed = request.resources
            .filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
            .toTypedArray()
        if (allowed.isNotEmpty()) {
            request.grant(allowed)
        } else {
            request.deny()
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Only one custom view at a time: a second request is reported hidden at once so the page
        // does not think it is fullscreen.
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback

        val decorView = activity.window.decorView as FrameLayout
        // The -1 values are MATCH_PARENT, so the video covers the whole window.
        decorView.addView(customView, FrameLayout.LayoutParams(-1, -1))

        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        val controller = WindowInsetsControllerCompat(activity.window, decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // While hidden, the bars can be swiped back briefly without ending fullscreen.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        isFullScreenState.value = true
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun onHideCustomView() {
        val decorView = activity.window.decorView as FrameLayout
        // This can run without a custom view showing, for example via the shared hide lambda, so
        // removal is conditional.
        if (customView != null) {
            decorView.removeView(customView)
        }
        customView = null

        WindowCompat.setDecorFitsSystemWindows(activity.window, true)
        val controller = WindowInsetsControllerCompat(activity.window, decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())

        // Notifying the page makes it leave its own fullscreen state; clearing the callback
        // afterwards stops a second hide call from notifying again.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        isFullScreenState.value = false
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
