/*
 * Handles popup windows, media permission prompts and fullscreen video for the backup server
 * WebView, writing results into Compose state owned by the caller. Each new window gets a
 * throwaway WebView with BackupServerAdWebViewClient, so popups share the page's ad state.
 * Fullscreen video attaches the platform's view to the activity's decor view, forces landscape and
 * hides the system bars, and onHideCustomView undoes each of those steps. The init block publishes
 * onHideCustomView through hideCustomView, so outside code such as CustomViewDisposable can end
 * fullscreen.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Message
import android.view.View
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

class BackupServerChromeClient(
    private val context: Context,
    private val scope: CoroutineScope,
    private val adVignetteUrl: MutableState<String>,
    private val showAdVignette: MutableState<Boolean>,
    private val adTimer: MutableIntState,
    private val activity: Activity?,
    private val customView: MutableState<View?>,
    private val customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val isVideoFullScreen: MutableState<Boolean>,
    private val hideCustomView: MutableState<(() -> Unit)?>
) : WebChromeClient() {
    init {
        // Runs at construction, so the hide action exists before any fullscreen view can appear.
        hideCustomView.value = { onHideCustomView() }
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        val tempWebView = WebView(context).apply {
            webViewClient = BackupServerAdWebViewClient(scope, adVignetteUrl, showAdVignette, adTimer)
        }
        // Handing the new WebView to the transport and sending the message tells the platform
        // which view hosts the window; returning true reports that a window was supplied.
        transport?.webView = tempWebView
        resultMsg?.sendToTarget()
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only protected media ID is granted; a request for camera plus protected media grants
        // just protected media, while a camera-only request is denied.
        val granted = request.resources.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }.toTypedArray()
        if (granted.isNotEmpty()) request.grant(granted) else request.deny()
    }

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        // A second show request while a view is active is refused by telling the platform the new
        // view is already hidden.
        if (customView.value != null) {
            callback?.onCustomViewHidden()
            return
        }
        customView.value = view
        customViewCallback.value = callback
        activity?.let {
            // Casts the decor view to FrameLayout; -1 in both dimensions is MATCH_PARENT, so the
            // video covers the whole window.
            val decorView = it.window.decorView as FrameLayout
            decorView.addView(view, FrameLayout.LayoutParams(-1, -1))
            it.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
        // Set even when activity is null.
        isVideoFullScreen.value = true
    }

    override fun onHideCustomView() {
        activity?.let {
            val customViewState = customView
            val customViewCallbackState = customViewCallback
            val decorView = it.window.decorView as FrameLayout
            // The video view must be detached here, otherwise it stays drawn over the page.
            customViewState.value?.let { view -> decorView.removeView(view) }
            customViewState.value = null
            // Restores inset handling and shows the system bars through the compat APIs; the
            // legacy flags from onShowCustomView are cleared below.
            WindowCompat.setDecorFitsSystemWindows(it.window, true)
            val insetsController = WindowInsetsControllerCompat(it.window, decorView)
            insetsController.show(WindowInsetsCompat.Type.systemBars())
            // Notifies the platform the view is gone, then drops the callback so it cannot be
            // invoked twice.
            customViewCallbackState.value?.onCustomViewHidden()
            customViewCallbackState.value = null
            it.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Unspecified lets the system choose orientation again instead of staying in
            // landscape.
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            decorView.systemUiVisibility = 0
            decorView.requestLayout()
            decorView.invalidate()
        }
        isVideoFullScreen.value = false
    }

}
