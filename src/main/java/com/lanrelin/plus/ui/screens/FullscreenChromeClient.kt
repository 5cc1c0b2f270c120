/*
 * Drives fullscreen web video. When the page shows a custom view, the view is laid over the
 * activity's decor view, system bars are hidden, the shared isFullScreen flag is set and the
 * orientation is forced to landscape. Hiding reverses each step and returns to portrait. At
 * construction the client stores its own hide routine into hideCustomView, so outside code can
 * leave fullscreen without holding this client. It also limits permission grants to protected
 * media and opens no new windows.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class FullscreenChromeClient(
    private val activity: Activity?,
    private val isFullScreen: MutableState<Boolean>,
    hideCustomView: MutableState<() -> Unit>
) : WebChromeClient() {
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    init {
        hideCustomView.value = { onHideCustomView() }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Keeps only the protected-media resource. A request for camera plus protected media is
        // granted just the latter, and a request with no match is denied.
        val granted = request.resources.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }.toTypedArray()
        if (granted.isEmpty()) request.deny() else request.grant(granted)
    }
    /**
     * Returning false means no popup or new window is ever created.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?) = false

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second show while a view is already up is refused at once through its own callback,
        // and the first view stays in place.
        if (customView != null) { callback?.onCustomViewHidden(); return }
        customView = view; customViewCallback = callback
        activity?.apply {
            val decor = window.decorView as FrameLayout
            // The -1 width and height mean MATCH_PARENT, so the video covers the whole decor view.
            decor.addView(view, FrameLayout.LayoutParams(-1, -1))
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, decor)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            isFullScreen.value = true
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    override fun onHideCustomView() {
        activity?.apply {
            val decor = window.decorView as FrameLayout
            // The view is removed before the callback is told it is hidden, and both fields are
            // cleared so a later show is accepted.
            customView?.let { decor.removeView(it) }
            customView = null
            WindowCompat.setDecorFitsSystemWindows(window, true)
            val controller = WindowInsetsControllerCompat(window, decor)
            controller.show(WindowInsetsCompat.Type.systemBars())
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            isFullScreen.value = false
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
