package com.mt.app.spaces.result_contracts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.mt.app.spaces.activities.FileActivity

/**
 * Opens a file page from the shared zone ("file" and "location_items" in the bundle). A click on
 * the file page's location bar answers FileActivity.RESULT_LOCATION_BACK with "dir_id", which is
 * given back so the shared zone returns to that folder; anything else gives null.
 */
class LookFileFromSZResultContract : ActivityResultContract<Bundle, Int?>() {
    override fun createIntent(context: Context, input: Bundle): Intent {
        return Intent(context, FileActivity::class.java).putExtras(input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Int? {
        if (resultCode != FileActivity.RESULT_LOCATION_BACK || intent == null) return null
        if (!intent.hasExtra("dir_id")) return null
        return intent.getIntExtra("dir_id", 0)
    }
}
