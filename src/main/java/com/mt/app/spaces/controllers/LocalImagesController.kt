/*
 * Reads pictures, videos and music through MediaStore and plain files from the storage tree, and
 * turns cursor rows and File entries into picker models. Pictures and videos are cached per folder
 * id in SparseArrays, and music as one list; each flush method drops one cache, so the next
 * getMedia for that kind queries again. The media getMedia and the flush methods are synchronized,
 * so a flush waits for a running load. The file overload keeps no cache and is not synchronized.
 * Both overloads call onResult on the calling thread.
 */
package com.mt.app.spaces.controllers

import android.content.ContentUris
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.format.Formatter
import android.util.SparseArray

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.pick.FileDirPickModel
import com.mt.app.spaces.models.files.pick.FilePickModel

import java.io.File

/**
 * The device's own media for the local picker: pictures and videos by folder (MediaStore
 * buckets), music as one list, other files by walking the storage. Media lists are kept until
 * flushed, so going back and forth in the picker does not query again. Results are handed over
 * before getMedia returns, as the picker's loader expects.
 */
class LocalImagesController private constructor() {
    /**
     * Keyed by dirId: -1 holds the folder list, any other key holds the files of that MediaStore
     * bucket.
     */
    private val mImages = SparseArray<ArrayList<BaseModel>>()
    private val mVideos = SparseArray<ArrayList<BaseModel>>()
    /**
     * null means not loaded; an empty list is cached like any other, so a device with no music is
     * not queried again until flushMusic.
     */
    private var mMusic: ArrayList<BaseModel>? = null

    /**
     * Because this runs under the same lock as getMedia, it never clears a cache in the middle of
     * a load.
     */
    @Synchronized
    fun flushImages() {
        mImages.clear()
    }

    @Synchronized
    fun flushVideos() {
        mVideos.clear()
    }

    @Synchronized
    fun flushMusic() {
        mMusic = null
    }

    /**
     * Pictures (7), videos (25) or music (6). dirId -1 asks for the folders (for music, the whole
     * list); another id for the files of that folder.
     */
    @Synchronized
    fun getMedia(type: Byte, dirId: Int, onResult: (ArrayList<BaseModel>?) -> Unit) {
        try {
            when (type.toInt()) {
                TYPE_PICTURE -> {
                    // On a miss, loadVisual queries on the calling thread while the lock is held.
                    val list = mImages[dirId] ?: loadVisual(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TYPE_PICTURE, TYPE_PICTURE_DIR, dirId)
                    // A cached list is put back under its own key, and a fresh one is stored, so
                    // the next call for this dirId skips the query.
                    mImages.put(dirId, list)
                    onResult(list)
                }
                TYPE_VIDEO -> {
                    val list = mVideos[dirId] ?: loadVisual(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, TYPE_VIDEO, TYPE_VIDEO_DIR, dirId)
                    mVideos.put(dirId, list)
                    onResult(list)
                }
                TYPE_MUSIC -> {
                    val list = mMusic ?: loadMusic()
                    mMusic = list
                    onResult(list)
                }
                else -> onResult(null)
            }
        } catch (e: SecurityException) {
            // No permission to read the media: nothing to show
            e.printStackTrace()
            // The exception is thrown before put, so nothing is cached and a later call queries
            // again.
            onResult(null)
        }
    }

    /**
     * Other files (5): the folders and files under url, or under the storage root when url is
     * empty. Inside a folder the list starts with the way back.
     */
    fun getMedia(type: Byte, url: String?, onResult: (ArrayList<BaseModel>?) -> Unit) {
        // Here url is a folder path, not a content URI; null or empty starts at the external
        // storage root.
        val root = if (url.isNullOrEmpty()) Environment.getExternalStorageDirectory() else File(url)
        // listFiles gives null when root is not a readable folder, and the callback then gets null
        // rather than an empty list.
        val children = root.listFiles()
        if (children == null) {
            onResult(null)
            return
        }
        val result = ArrayList<BaseModel>()
        // Only inner folders get a back item, so the root list has none.
        if (!url.isNullOrEmpty()) result.add(backItem(TYPE_FILE_DIR))
        val context = SpacesApp.instance
        // Hidden entries are dropped. Folders sort before files because false sorts first, and
        // each group is sorted by lowercase name: dirs docs and Music, then file a.txt.
        children.filter { !it.isHidden }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
            .forEach { f ->
                if (f.isDirectory) {
                    result.add(FileDirPickModel().apply {
                        outerId = 0
                        this.type = TYPE_FILE_DIR
                        name = f.name
                        this.url = f.absolutePath
                        // The count includes hidden children and is 0 when the folder cannot be
                        // listed.
                        count = f.listFiles()?.size ?: 0
                    })
                } else {
                    result.add(FilePickModel().apply {
                        // Files take the caller's type byte, not a fixed file type.
                        this.type = type.toInt()
                        name = f.nameWithoutExtension
                        ext = f.extension
                        weight = Formatter.formatShortFileSize(context, f.length())
                        // Files get a file: URI, while folders keep the bare absolute path, which
                        // can be passed back as url.
                        this.url = Uri.fromFile(f).toString()
                    })
                }
            }
        onResult(result)
    }

    // A folder entry with id -1 and no url: the picker goes back on it.
    private fun backItem(dirType: Int): FileDirPickModel {
        return FileDirPickModel().apply {
            outerId = -1
            type = dirType
            name = ".."
            url = ""
        }
    }

    private fun loadVisual(contentUri: Uri, fileType: Int, dirType: Int, dirId: Int): ArrayList<BaseModel> {
        val result = ArrayList<BaseModel>()
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
        )
        // With dirId -1 every row is read; otherwise only rows of that bucket, with the id passed
        // as a string argument.
        val selection = if (dirId == -1) null else MediaStore.MediaColumns.BUCKET_ID + "=?"
        val args = if (dirId == -1) null else arrayOf(dirId.toString())
        // The LinkedHashMap keeps folders in the order of their first row, so with rows sorted
        // newest first, the folder holding the newest file comes first.
        val folders = LinkedHashMap<Int, FileDirPickModel>()
        // Only a file list gets the back item; the folder list has none.
        if (dirId != -1) result.add(backItem(dirType))
        SpacesApp.instance.contentResolver.query(
            contentUri, projection, selection, args,
            MediaStore.MediaColumns.DATE_ADDED + " DESC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val bucketColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
            val bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val file = FilePickModel().apply {
                    type = fileType
                    name = cursor.getString(nameColumn) ?: ""
                    // The url is the row's content URI, e.g. the base media URI with /42 appended
                    // for _ID 42.
                    url = ContentUris.withAppendedId(contentUri, cursor.getLong(idColumn)).toString()
                }
                if (dirId != -1) {
                    result.add(file)
                } else {
                    // The newest file of each folder is its cover.
                    val bucketId = cursor.getInt(bucketColumn)
                    // getOrPut builds a folder only on the first row of a bucket; each later row
                    // of that bucket only raises its count.
                    val folder = folders.getOrPut(bucketId) {
                        FileDirPickModel().apply {
                            outerId = bucketId
                            type = dirType
                            name = cursor.getString(bucketNameColumn) ?: ""
                            cover = file
                        }
                    }
                    folder.count++
                }
            }
        }
        // When dirId is set, folders stays empty, so this adds nothing to a file list.
        result.addAll(folders.values)
        return result
    }

    private fun loadMusic(): ArrayList<BaseModel> {
        val result = ArrayList<BaseModel>()
        val contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.SIZE
        )
        val context = SpacesApp.instance
        // The IS_MUSIC filter keeps only audio flagged as music, newest first.
        context.contentResolver.query(
            contentUri, projection, MediaStore.Audio.Media.IS_MUSIC + "!=0", null,
            MediaStore.Audio.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
            while (cursor.moveToNext()) {
                result.add(FilePickModel().apply {
                    type = TYPE_MUSIC
                    name = cursor.getString(titleColumn) ?: ""
                    // The byte count from SIZE becomes a short size text for the app's locale.
                    weight = Formatter.formatShortFileSize(context, cursor.getLong(sizeColumn))
                    url = ContentUris.withAppendedId(contentUri, cursor.getLong(idColumn)).toString()
                })
            }
        }
        return result
    }

    companion object {
        // File and folder types as the picker uses them
        private const val TYPE_FILE_DIR = 1
        private const val TYPE_PICTURE_DIR = 3
        private const val TYPE_MUSIC = 6
        private const val TYPE_PICTURE = 7
        private const val TYPE_VIDEO_DIR = 24
        private const val TYPE_VIDEO = 25

        /**
         * This renames the property's JVM getter so it does not clash with the explicit
         * getInstance() that Java callers use.
         */
        @get:JvmName("instanceProp")
        val instance = LocalImagesController()

        @JvmStatic
        fun getInstance(): LocalImagesController = instance
    }
}
