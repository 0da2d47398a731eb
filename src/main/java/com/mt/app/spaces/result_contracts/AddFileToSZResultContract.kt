package com.mt.app.spaces.result_contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.mt.app.spaces.activities.SharedZoneActivity

/**
 * Opens the shared zone in add mode ("add_info" and "list_id" in the bundle). When a file was
 * added the shared zone answers RESULT_OK, with EXTRA_FINISH true when the page that asked should
 * close and false when it should reload. A cancelled add gives null.
 */
class AddFileToSZResultContract : ActivityResultContract<Bundle, Boolean?>() {
    override fun createIntent(context: Context, input: Bundle): Intent {
        return Intent(context, SharedZoneActivity::class.java).putExtras(input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean? {
        if (resultCode != Activity.RESULT_OK) return null
        return intent?.getBooleanExtra(EXTRA_FINISH, false) ?: false
    }

    companion object {
        const val EXTRA_FINISH = "need_finish"
    }
}
