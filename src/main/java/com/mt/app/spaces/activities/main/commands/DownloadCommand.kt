package com.mt.app.spaces.activities.main.commands

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.base.Command

/**
 * Saves a file to Downloads through the system DownloadManager, with the site cookies and the
 * app's user agent, and a notification that stays when it is done. Without a file name the name
 * is guessed from the address. Callers run it directly from Android 12 on, and after the storage
 * permission below that.
 */
class DownloadCommand @JvmOverloads constructor(
    private val context: Context,
    private val uri: Uri,
    private val fileName: String? = null
) : Command() {

    override fun execute() {
        val name = if (!TextUtils.isEmpty(fileName)) fileName!! else URLUtil.guessFileName(uri.toString(), null, null)
        try {
            val request = DownloadManager.Request(uri)
            CookieManager.getInstance().getCookie(uri.toString())?.let { request.addRequestHeader("Cookie", it) }
            SpacesApp.getInstance().userAgent?.let { request.addRequestHeader("User-Agent", it) }
            request.setTitle(name)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            SpacesApp.getInstance().showToast(R.string.download_started, Toast.LENGTH_SHORT)
        } catch (e: Exception) {
            // a bad address or no storage: the user is told, nothing is queued
            SpacesApp.getInstance().showToast(R.string.download_error, Toast.LENGTH_SHORT)
        }
    }
}
