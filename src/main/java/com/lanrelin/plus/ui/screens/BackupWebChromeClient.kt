/*
 * Chrome client for a video WebView that shows the page's fullscreen view over the activity in
 * landscape and restores the window afterwards. It also sends popup windows to a detached WebView
 * and grants only protected-media permission. Fullscreen state lives in the shared Compose states
 * customView, customViewCallback and isVideoFullScreen. The constructor stores onHideCustomView in
 * hideCustomView so that outside code, such as BackupCustomViewDisposable, can leave fullscreen.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import kotlinx.coroutines.CoroutineScope

class BackupWebChromeClient(
    private val context: Context,
    private val scope: CoroutineScope,
    private val adVignetteUrl: MutableState<String>,
    private val showAdVignette: MutableState<Boolean>,
    private val adTimer: MutableIntState,
    private val activity: Activity?,
    private val customView: MutableState<View?>,
    private val customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val isVideoFullScreen: MutableState<Boolean>,
    hideCustomView: MutableState<(() -> Unit)?>
) : WebChromeClient() {
    init { hideCustomView.value = { onHideCustomView() } }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // The popup gets a WebView that is not added to any layout here, and its navigations go
        // through BackupAdWebViewClient. Returning true tells the WebView that a window was
        // supplied.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        val tempWebView = WebView(context)
        tempWebView.webViewClient = BackupAdWebViewClient(scope, adVignetteUrl, showAdVignette, adTimer)
        transport?.webView = tempWebView
        resultMsg?.sendToTarget()
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only the protected media ID is kept: a request for video capture plus protected media
        // grants just the latter, and a request with neither is denied.
        val granted = request.resources.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }.toTypedArray()
        if (granted.isNotEmpty()) request.grant(granted) else request.deny()
    }

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        // A second show request while a view is already up is refused by reporting it hidden at
        // once.
        if (customView.value != null) { callback?.onCustomViewHidden(); return }
        customView.value = view
        customViewCallback.value = callback
        activity?.let {
            // The decor view is cast to FrameLayout so the video view can be laid over all content
            // at full size.
            val decor = it.window.decorView as FrameLayout
            decor.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            it.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            decor.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
        isVideoFullScreen.value = true
    }

    override fun onHideCustomView() {
        activity?.let {
            val decor = it.window.decorView as FrameLayout
            customView.value?.let { v -> decor.removeView(v) }
            customView.value = null
            // Clears both the insets-based and the legacy flag-based fullscreen, since
            // onShowCustomView used the legacy systemUiVisibility flags.
            WindowCompat.setDecorFitsSystemWindows(it.window, true)
            WindowInsetsControllerCompat(it.window, decor).show(WindowInsetsCompat.Type.systemBars())
            // Cleared after notifying, so a later hide does not call the callback twice.
            customViewCallback.value?.onCustomViewHidden(); customViewCallback.value = null
            it.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            decor.requestLayout(); decor.invalidate()
        }
        isVideoFullScreen.value = false
    }
}
