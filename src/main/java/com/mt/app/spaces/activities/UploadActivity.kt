/*
 * Lets a generic caller give an activity an UploadHandler typed to that same activity, or clear it
 * with null, and start Intents through its fileSelected launcher.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.activities.main.UploadHandler

interface UploadActivity<T> where T : AppCompatActivity, T : UploadActivity<T> {
    fun setUploadHandler(handler: UploadHandler<T>?)

    val fileSelected: ActivityResultLauncher<Intent>
}
