package com.mt.app.spaces

import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.consts.Const
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles the answer of Const.DOMAIN_SITE, which names the host the app should use now (the first
 * non-empty line). A host that Const accepts becomes current and is stored under
 * PREFERENCES.DOMAIN for the next start; the main page then reloads from it.
 */
class DomainCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // the host stays as it is
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!it.isSuccessful) return
            val host = (it.body?.string() ?: return).lineSequence()
                    .map { line -> line.trim() }
                    .firstOrNull { line -> line.isNotEmpty() } ?: return
            if (host == Const.getHost()) return
            Const.setHost(host)
            // setHost ignores hosts that are not allowed.
            if (Const.getHost() != host) return
            val app = SpacesApp.mInstance ?: return
            app.sharedPreferences.edit().putString(Const.PREFERENCES.DOMAIN, host).apply()
            (app.currentActivity as? MainActivity)?.onChangeDomain()
        }
    }
}
