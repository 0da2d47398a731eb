package com.mt.app.spaces.result_contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.mt.app.spaces.activities.RestoreNickActivity

/**
 * Opens the nick and password restore screen. On success it gives the extras that
 * RestoreNickFragment sets (the account name and the new password under
 * AuthenticatorActivity.ARG_ACCOUNT_NAME and ARG_ACCOUNT_PASSWORD), otherwise null.
 */
class RestoreNickResultContract : ActivityResultContract<Unit, Bundle?>() {
    override fun createIntent(context: Context, input: Unit): Intent {
        return Intent(context, RestoreNickActivity::class.java)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Bundle? {
        if (resultCode != Activity.RESULT_OK) return null
        return intent?.extras
    }
}
