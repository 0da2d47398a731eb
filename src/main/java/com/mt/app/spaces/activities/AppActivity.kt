package com.mt.app.spaces.activities

import android.content.Context

/**
 * Gives "" for any context that is not an AppActivity, and for a null linkId.
 */
fun Context.linkId(): String = ((this as? AppActivity)?.linkId ?: "")
