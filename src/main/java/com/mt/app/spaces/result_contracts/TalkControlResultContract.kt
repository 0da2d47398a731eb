package com.mt.app.spaces.result_contracts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.mt.app.spaces.activities.TalkControlActivity
import com.mt.app.spaces.activities.mail_dialog.fragments.TalkControlFragment

/**
 * Opens the talk settings with the contact, talk info and "add_talker" flag in the bundle.
 * Gives true when the talk was left and deleted there (TalkControlFragment.RESULT_DELETE), so
 * the caller closes too.
 */
class TalkControlResultContract : ActivityResultContract<Bundle, Boolean>() {
    override fun createIntent(context: Context, input: Bundle): Intent {
        return Intent(context, TalkControlActivity::class.java).putExtras(input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        return resultCode == TalkControlFragment.RESULT_DELETE
    }
}
