package com.mt.app.spaces.classes.network

import com.mt.app.spaces.SpacesApp
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The live-update channel. It asks url + channelId again and again; the server holds each request
 * until it has events for the channel (or answers 304 on timeout). Each request sends the
 * Last-Modified and Etag of the previous answer back as If-Modified-Since and If-None-Match, so no
 * event is missed or repeated. Every event (a JSON object with the payload under "text") goes to
 * the listener. A network or server error stops the loop and calls onFailure once; the owner
 * reconnects with a new instance.
 */
class LongPolling(private val url: String, private val channelId: String, private val listener: OnMessageListener) {
    @Volatile
    private var running = false
    @Volatile
    private var currentCall: Call? = null
    private var lastModified: String? = null
    private var etag: String? = null

    interface OnMessageListener {
        fun onMessage(response: JSONObject)
        fun onFailure()
    }

    @Synchronized
    fun connect() {
        if (running) return
        running = true
        Thread({ loop() }, "LongPolling").start()
    }

    fun disconnect() {
        running = false
        currentCall?.cancel()
        currentCall = null
    }

    val isConnected: Boolean
        get() = running

    private fun loop() {
        while (running) {
            val builder = Request.Builder().url(url + channelId)
            SpacesApp.mInstance?.userAgent?.let { builder.header("User-Agent", it) }
            lastModified?.let { builder.header("If-Modified-Since", it) }
            etag?.let { builder.header("If-None-Match", it) }
            val call = getClient().newCall(builder.build())
            currentCall = call
            try {
                call.execute().use { response ->
                    if (!running) return
                    when {
                        response.code == 304 -> {
                            // Nothing new within the server's wait time: ask again.
                        }
                        response.isSuccessful -> {
                            response.header("Last-Modified")?.let { lastModified = it }
                            response.header("Etag")?.let { etag = it }
                            dispatch(response.body?.string() ?: "")
                        }
                        else -> {
                            fail()
                            return
                        }
                    }
                }
            } catch (e: IOException) {
                if (running) fail()
                return
            }
        }
    }

    /**
     * The body holds one event object, an array of them, or one object a line.
     */
    private fun dispatch(body: String) {
        val text = body.trim()
        if (text.isEmpty()) return
        try {
            if (text.startsWith("[")) {
                val arr = JSONArray(text)
                for (i in 0 until arr.length()) {
                    if (running) listener.onMessage(arr.getJSONObject(i))
                }
            } else {
                for (line in text.split("\n")) {
                    val l = line.trim()
                    if (l.isNotEmpty() && running) listener.onMessage(JSONObject(l))
                }
            }
        } catch (ignored: JSONException) {
            // malformed event
        }
    }

    private fun fail() {
        running = false
        currentCall = null
        listener.onFailure()
    }

    companion object {
        private var client: OkHttpClient? = null

        /**
         * The server holds a request for a while, so reads may take long.
         */
        @JvmStatic
        fun initClient() {
            client = OkHttpClient.Builder()
                    .readTimeout(120, TimeUnit.SECONDS)
                    .cookieJar(WebviewCookieHandler())
                    .build()
        }

        private fun getClient(): OkHttpClient {
            if (client == null) initClient()
            return client!!
        }
    }
}
