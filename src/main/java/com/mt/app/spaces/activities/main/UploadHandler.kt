package com.mt.app.spaces.activities.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.UploadActivity
import com.mt.app.spaces.classes.FileUtils
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.ObjectConst
import java.io.File
import org.json.JSONObject

/**
 * Answers one web form file chooser. The picker result reaches onResult through the activity's
 * fileSelected launcher; the chosen files (several with ClipData, one as data, or the camera
 * capture when the picker returned nothing) go to the page's callback. Any other result answers
 * null, which the WebView needs to open a chooser again. The handler then unsets itself.
 * Without a callback (the page's "selectFile" prompt) the app uploads the chosen file itself:
 * files/getUploadInfo gives the upload address, the file is posted there under the tag "UPLOAD"
 * (which the page's "cancelUpload" cancels), and the page gets the answer through
 * SpacesApp.onUpload.
 */
class UploadHandler<T>(
    private val activity: T,
    private var filePathCallback: ValueCallback<Array<Uri>>?,
    private val cameraUri: Uri?
) where T : AppCompatActivity, T : UploadActivity<T> {
    private var answered = false

    fun onResult(resultCode: Int, data: Intent?) {
        if (answered) return
        answered = true
        val callback = filePathCallback
        filePathCallback = null
        var result: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK) {
            val clip = data?.clipData
            result = if (clip != null && clip.itemCount > 0) {
                Array(clip.itemCount) { clip.getItemAt(it).uri }
            } else if (data?.data != null) {
                arrayOf(data.data!!)
            } else if (cameraUri != null) {
                arrayOf(cameraUri)
            } else null
        }
        if (callback != null) {
            callback.onReceiveValue(result)
        } else {
            result?.firstOrNull()?.let { upload(it) }
        }
        activity.setUploadHandler(null)
    }

    private fun upload(uri: Uri) {
        val path = FileUtils.getRealPath(activity, uri) ?: return
        ApiQuery.post(ApiQuery.getAction("api/files"), "getUploadInfo", ApiParams().put("Type", ObjectConst.TYPE.FILE))
            .onSuccess { _, info ->
                val params = ApiParams()
                    .put("myFile", File(path))
                    .put("file", 1)
                    .put("json", 1)
                SpacesApp.getInstance().sid?.let { params.put("sid", it) }
                // the address already carries a query string
                ApiQuery.post(info.getString("url") + "&json=1", null, params)
                    .setTag("UPLOAD")
                    .onSuccess { _, answer -> toPage(answer) }
                    .onFailure { _, answer -> toPage(answer ?: JSONObject()) }
                    .execute()
            }
            .onFailure { _, answer -> toPage(answer ?: JSONObject()) }
            .execute()
    }

    private fun toPage(answer: JSONObject) {
        SpacesApp.runUI {
            (activity as? MainActivity)?.evaluateJS(null, "SpacesApp.onUpload($answer);void(0);")
        }
    }
}
