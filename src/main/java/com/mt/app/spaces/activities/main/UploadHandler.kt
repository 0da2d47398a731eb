package com.mt.app.spaces.activities.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.activities.UploadActivity

/**
 * Answers one web form file chooser. The picker result reaches onResult through the activity's
 * fileSelected launcher; the chosen files (several with ClipData, one as data, or the camera
 * capture when the picker returned nothing) go to the page's callback. Any other result answers
 * null, which the WebView needs to open a chooser again. The handler then unsets itself.
 */
class UploadHandler<T>(
    private val activity: T,
    private var filePath: ValueCallback<Array<Uri>>?,
    private val cameraUri: Uri?
) where T : AppCompatActivity, T : UploadActivity<T> {

    fun onResult(resultCode: Int, data: Intent?) {
        val callback = filePath ?: return
        filePath = null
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
        callback.onReceiveValue(result)
        activity.setUploadHandler(null)
    }
}
