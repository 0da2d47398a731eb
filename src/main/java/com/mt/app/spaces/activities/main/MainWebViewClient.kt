package com.mt.app.spaces.activities.main

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.Const
import java.lang.ref.WeakReference

/**
 * URL handling of the main WebView. Our own pages, the mirrors and the OAuth provider pages
 * (the login through a provider ends on our page) stay in the WebView; every other address, and
 * every scheme that is not http(s) (tel:, mailto:, intent:, market:…), goes to the system.
 * Native screens are reached from our pages through the page's "go" prompt, which
 * MainWebChromeClient passes to MainActivity.transfer.
 * It also drives the loading state: the progress dialog and the pull-to-refresh spinner stop
 * when a page is done, and a failed main page shows the error page with Retry.
 */
class MainWebViewClient(activity: MainActivity) : WebViewClient() {
    private val activity = WeakReference(activity)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return handleUrl(request.url)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return handleUrl(Uri.parse(url))
    }

    /**
     * True when the address was handed to another app, so the WebView does not load it.
     */
    private fun handleUrl(uri: Uri): Boolean {
        val scheme = uri.scheme
        if ((scheme == "http" || scheme == "https") && uri.host != null) {
            if (Toolkit.isOurLink(uri) || Toolkit.isOurAnotherLink(uri) || Toolkit.isOAuthLink(uri)
                || Toolkit.isExternalLinkForWebview(uri)) {
                return false
            }
        } else if (scheme == "about" || scheme == "javascript" || scheme == "data" || scheme == "blob") {
            return false
        }
        val host = activity.get() ?: return false
        val intent = if (scheme == "intent") {
            try {
                // As a browser opens it: only what a web link may open, never a named component.
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } catch (e: Exception) {
                return true
            }
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }
        if (intent.resolveActivity(host.packageManager) != null) {
            host.startActivity(intent)
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.get()?.firstPageLoaded = false
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        val host = activity.get() ?: return
        host.firstPageLoaded = true
        host.hideProgressDialog()
        host.swipeRefreshLayout?.isRefreshing = false
        // A successful reload after the error page brings the page back.
        if (host.errorRefresh) {
            host.errorRefresh = false
            host.flipper?.displayedChild = Const.LAYOUT_INDEX.MAIN
        }
        if (host.backLoad) {
            host.backLoad = false
            host.restorePosition()
        }
        host.prevUrl = url
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Only the page itself: a failed picture or script leaves the page on screen.
        if (!request.isForMainFrame) return
        val host = activity.get() ?: return
        host.hideProgressDialog()
        host.showError(if (SpacesApp.getInstance().isOnline) error.description else Const.ERROR_DESCR.NOT_AVAIL)
    }
}
