/*
 * Shows one external video page in a WebView that fills a bare FrameLayout, with JavaScript, DOM
 * storage and playback without a tap enabled. The WebChromeClient swaps the player's full-screen
 * view in and out of the same root. A non-null mCustomView is what tells back to leave full screen
 * instead of the activity. The WebView state is saved with the instance and restored on recreation
 * instead of loading the URL again. Pause, resume and destroy are passed on to the WebView.
 */
package com.mt.app.spaces.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.models.files.ExternalVideoModel

/**
 * Plays a video of an outside host ("external_video" extra) in its own player page, full screen
 * in a WebView. The player's full-screen view replaces the page while it is shown; back leaves
 * full screen first, then the screen.
 */
class YoutubeVideoActivity : AppCompatActivity() {
    private var mWebView: WebView? = null
    private var mRoot: FrameLayout? = null
    private var mCustomView: View? = null
    private var mCustomCallback: WebChromeClient.CustomViewCallback? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val video = intent.getParcelableExtra<ExternalVideoModel>("external_video")
        val url = video?.url
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        supportActionBar?.hide()

        val root = FrameLayout(this)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.webChromeClient = object : WebChromeClient() {
            // The full-screen view is laid over the root and the page is hidden. The callback is
            // kept so that back can end full screen.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                mCustomView = view
                mCustomCallback = callback
                mRoot?.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                mWebView?.visibility = View.GONE
            }

            // Undoes onShowCustomView and clears both fields, so back closes the screen again.
            override fun onHideCustomView() {
                mCustomView?.let { mRoot?.removeView(it) }
                mCustomView = null
                mCustomCallback = null
                mWebView?.visibility = View.VISIBLE
            }
        }
        root.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
        mRoot = root
        mWebView = webView
        // On recreation the saved state is restored instead of loading the URL again.
        if (savedInstanceState == null) webView.loadUrl(url) else webView.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mWebView?.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        mWebView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        mWebView?.onResume()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (mCustomView != null) {
            // While full screen is shown, back only asks the player to leave it; the activity
            // stays open.
            mCustomCallback?.onCustomViewHidden()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, and the fields are cleared so the
        // chrome client callbacks find null.
        mWebView?.destroy()
        mWebView = null
        mRoot = null
        super.onDestroy()
    }
}
