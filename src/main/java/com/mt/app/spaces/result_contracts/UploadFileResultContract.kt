package com.mt.app.spaces.result_contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Launches a picker intent built by Uploader and hands back its result with the "code" extra of
 * the launching intent, so the caller knows which kind of attachment came back. A camera capture
 * answers RESULT_OK without data, so an empty intent that carries only the code is returned then.
 * Any other result code gives null.
 */
class UploadFileResultContract : ActivityResultContract<Intent, Intent?>() {
    private var mCode = 0
    private var mActiveAttach = false

    override fun createIntent(context: Context, input: Intent): Intent {
        mCode = input.getIntExtra("code", 0)
        mActiveAttach = input.getBooleanExtra("active_attach", false)
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Intent? {
        if (resultCode != Activity.RESULT_OK) return null
        return (intent ?: Intent()).apply {
            putExtra("code", mCode)
            putExtra("active_attach", mActiveAttach)
        }
    }
}
