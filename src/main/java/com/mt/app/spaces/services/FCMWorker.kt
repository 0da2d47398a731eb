/*
 * Runs a push payload in the background when the app is not in the foreground. It parses the JSON
 * in the "text" input, runs the command Commands.processGCM returns for its "act" code, and then
 * passes the same code and object to GCMService.onMessage.
 */
package com.mt.app.spaces.services

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.mt.app.spaces.SpacesApp
import org.json.JSONException
import org.json.JSONObject

class FCMWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    override fun doWork(): Result {
        // When the app is in the foreground, the work does nothing and still reports success.
        if (SpacesApp.mInstance != null && SpacesApp.getInstance().isForeground) {
            return Result.success()
        }
        val data = inputData
        try {
            val text = data.getString("text")
            val jsonObject = JSONObject(text!!)
            val actionCommand = jsonObject.getInt("act")
            val command = Commands.processGCM(actionCommand)
            command?.execute(jsonObject)
            GCMService.onMessage(applicationContext, actionCommand, jsonObject, true)
        } catch (e: JSONException) {
            // malformed payload is ignored
        }
        // A caught JSONException also lands here as success, so WorkManager does not retry a
        // malformed payload.
        return Result.success()
    }

    override fun onStopped() {

    }

}
