/*
 * Gives the linkId of an AppActivity context, or an empty string for any other context.
 */
package com.mt.app.spaces.activities

import android.content.Context

fun Context.linkId() = (this as? AppActivity)?.linkId ?: ""
