/*
 * Turns a uri into a path on the file system. getRealPath chooses a route by scheme and, for
 * document uris, by authority, asks the provider's data column through queryData, and falls back
 * to copyToCache, which copies the content into the app's cache, when no readable path turns up.
 * queryData and copyToCache catch their exceptions and return null.
 */
package com.mt.app.spaces.classes

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

object FileUtils {

    /**
     * The file system path behind a uri: file uris give their path, media and document uris the
     * path the provider stores. When the provider gives no path, the content is copied into the
     * cache folder and that copy's path is returned. Null when the uri can't be read.
     */
    @JvmStatic
    fun getRealPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        // Any scheme other than content is given its path unchanged, as file uris are.
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) return uri.path

        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            when (uri.authority) {
                "com.android.externalstorage.documents" -> {
                    // An id such as "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg",
                    // giving that path under external storage; ids of other volumes fall through
                    // to the copy.
                    val split = docId.split(":")
                    if ("primary".equals(split[0], ignoreCase = true) && split.size > 1) {
                        @Suppress("DEPRECATION")
                        return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    }
                }
                "com.android.providers.downloads.documents" -> {
                    // Such ids carry the path itself: "raw:/storage/x.pdf" gives "/storage/x.pdf".
                    if (docId.startsWith("raw:")) return docId.substring(4)
                    // Numeric ids are looked up among the public downloads; any other id goes on
                    // to the copy.
                    docId.toLongOrNull()?.let { id ->
                        val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id)
                        queryData(context, contentUri, null, null)?.let { return it }
                    }
                }
                "com.android.providers.media.documents" -> {
                    val split = docId.split(":")
                    // An id such as "image:42" picks the images table and asks for the row whose
                    // _id is 42; an unknown type leaves contentUri null and goes on to the copy.
                    val contentUri = when (split[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> null
                    }
                    if (contentUri != null && split.size > 1) {
                        queryData(context, contentUri, "_id=?", arrayOf(split[1]))?.let { return it }
                    }
                }
            }
        } else {
            queryData(context, uri, null, null)?.let { return it }
        }
        // Reached whenever no route above returned a path.
        return copyToCache(context, uri)
    }

    @Suppress("DEPRECATION")
    private fun queryData(context: Context, uri: Uri, selection: String?, args: Array<String>?): String? {
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, args, null)
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0) {
                    val path = cursor.getString(index)
                    // The data column may be empty or name a file this app cannot open; then null
                    // sends the caller to the copy.
                    if (!path.isNullOrEmpty() && File(path).canRead()) return path
                }
            }
        } catch (e: Exception) {
            // the provider has no data column; the content is copied instead
        } finally {
            cursor?.close()
        }
        return null
    }

    private fun copyToCache(context: Context, uri: Uri): String? {
        try {
            var name: String? = null
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) name = it.getString(index)
                }
            }
            val dir = File(context.cacheDir, "uploads")
            if (!dir.exists()) dir.mkdirs()
            // Slashes in the display name become underscores so the copy stays in the uploads
            // folder; with no name a time-based one is used. A copy with the same name overwrites
            // the earlier one.
            val file = File(dir, name?.replace('/', '_') ?: ("file_" + System.currentTimeMillis()))
            // A provider that gives no stream yields null and nothing is written.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { i -> FileOutputStream(file).use { o -> i.copyTo(o) } }
            return file.absolutePath
        } catch (e: Exception) {
            return null
        }
    }
}
