package com.mt.app.spaces.interfaces

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Called once when the activity is reentered from a shared-element transition (the picture or
 * video viewer returning).
 */
interface ReenterListener {
    fun onReenter(activity: AppCompatActivity, resultCode: Int, data: Intent?)
}
