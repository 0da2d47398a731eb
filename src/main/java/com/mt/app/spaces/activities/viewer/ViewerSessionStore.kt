/*
 * Keeps in-memory snapshots of picture and video lists, each with its offset, count and query
 * params, under random UUID keys, so a viewer can fetch one by an id passed under
 * ARG_VIEWER_SESSION_ID. Each put copies the list, stores it and then evicts the least recently
 * used entries beyond eight per map. Gets and remove ignore null or blank ids, and remove clears
 * the id from both maps. Every public method is synchronized on the object, which guards both
 * maps.
 */
package com.mt.app.spaces.activities.viewer

import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import java.util.LinkedHashMap
import java.util.UUID

object ViewerSessionStore {
    const val ARG_VIEWER_SESSION_ID = "viewer_session_id"

    data class PictureSession(
        val list: ArrayList<PictureModel>,
        val offset: Int,
        val count: Int,
        val apiParams: ApiParams?
    )

    data class VideoSession(
        val list: ArrayList<VideoModel>,
        val offset: Int,
        val count: Int,
        val apiParams: ApiParams?
    )

    private const val MAX_SESSIONS = 8
    /**
     * The third argument turns on access order, so a get also moves its entry to the end and keeps
     * a session that is still being read from eviction.
     */
    private val pictureSessions = LinkedHashMap<String, PictureSession>(MAX_SESSIONS, 0.75f, true)
    private val videoSessions = LinkedHashMap<String, VideoSession>(MAX_SESSIONS, 0.75f, true)

    @Synchronized
    fun putPictures(list: ArrayList<PictureModel>, offset: Int, count: Int, apiParams: ApiParams?): String {
        val id = UUID.randomUUID().toString()
        // The list is copied, so later changes to the caller's list do not alter the stored
        // session.
        pictureSessions[id] = PictureSession(ArrayList(list), offset, count, apiParams)
        trimIfNeeded(pictureSessions)
        return id
    }

    @Synchronized
    fun putVideos(list: ArrayList<VideoModel>, offset: Int, count: Int, apiParams: ApiParams?): String {
        val id = UUID.randomUUID().toString()
        videoSessions[id] = VideoSession(ArrayList(list), offset, count, apiParams)
        trimIfNeeded(videoSessions)
        return id
    }

    @Synchronized
    fun getPictures(sessionId: String?): PictureSession? {
        if (sessionId.isNullOrBlank()) return null
        return pictureSessions[sessionId]
    }

    @Synchronized
    fun getVideos(sessionId: String?): VideoSession? {
        if (sessionId.isNullOrBlank()) return null
        return videoSessions[sessionId]
    }

    @Synchronized
    fun remove(sessionId: String?) {
        if (sessionId.isNullOrBlank()) return
        // An id is only ever in one map, but removing from both saves knowing its kind.
        pictureSessions.remove(sessionId)
        videoSessions.remove(sessionId)
    }

    // Maps are in access order, so the first entry is the least recently used one
    private fun <T> trimIfNeeded(map: LinkedHashMap<String, T>) {
        // For example, a ninth put gives size 9 > 8, and one entry, the least recently used one,
        // is removed.
        while (map.size > MAX_SESSIONS) {
            val firstKey = map.entries.iterator().next().key
            map.remove(firstKey)
        }
    }
}
