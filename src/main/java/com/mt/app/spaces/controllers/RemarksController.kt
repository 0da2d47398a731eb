/*
 * Wraps three api/remarks calls on one remark of a given user: fetch its info, remove it, and
 * change its time. Each call builds parameters, posts them and hands the parsed result to a
 * callback. Remove and change-time also send CK and then broadcast through Observation.instance
 * with the remark id, so other listeners can update. Only the fetch handles failure.
 */
package com.mt.app.spaces.controllers

import android.text.Html
import com.google.android.material.snackbar.Snackbar
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.remark.RemarkInfoModel
import org.json.JSONObject

object RemarksController {

    fun getRemark(context: AppActivity, user: String, remarkId: Long, onSuccess: (remark: RemarkInfoModel)->Unit, onFail: (()->Unit)? = null) {
        // On failure the optional onFail runs first; then, if a reply came, its error code string
        // is turned from HTML into plain text and shown in a short snackbar on the given activity.
        ApiQuery.post(
            ApiQuery.getAction("api/remarks"), "getRemark",
            ApiParams().put("user", user).put("Remark", remarkId)
        )
            .onSuccess { _: Int, response: JSONObject ->
                val remark = RemarkInfoModel().also {
                    it.setAttributes(response)
                }

                onSuccess(remark)
            }
            .onFailure { _: Int, response: JSONObject? ->
                onFail?.invoke()
                response?.let {
                    context.showSnackBar(Html.fromHtml(ApiQuery.getCodeString(it), Html.FROM_HTML_MODE_LEGACY).toString(), Snackbar.LENGTH_SHORT)
                }
            }
            .execute()
    }

    fun removeRemark(user: String, remarkId: Long, onSuccess: ()->Unit)
    {
        // No failure handler is attached, so the caller hears nothing when removal fails.
        ApiQuery.post(
            ApiQuery.getAction("api/remarks"), "removeRemark",
            ApiParams()
                .put("user", user).put("Remark", remarkId)
                .put("CK", SpacesApp.instance.ck)
        )
            .onSuccess { _: Int, _: JSONObject ->
                onSuccess()
                // notify observers that the remark was removed
                Observation.instance.post(63, remarkId)
            }
            .execute()
    }

    fun changeTime(user: String, remarkId: Long, time: Int, onSuccess: ()->Unit) {
        ApiQuery.post(
            ApiQuery.getAction("api/remarks"), "changeTime",
            ApiParams()
                .put("user", user).put("Remark", remarkId)
                .put("CK", SpacesApp.instance.ck)
                .put("Time", time)
        )
            .onSuccess { _: Int, response: JSONObject ->
                onSuccess()

                val remarkTime = response.getString("remarkTime")
                val editTimeLinks = ArrayList<LinkModel>()
                val linksRaw = response.getJSONArray("editTimeLinks")
                for (ii in 0 until linksRaw.length()) {
                    val menuItem = LinkModel()
                    menuItem.setAttributes(linksRaw.getJSONObject(ii))
                    editTimeLinks.add(menuItem)
                }
                // A missing or zero active becomes false in the event; any positive value becomes
                // true.
                val active = response.optInt("active", 0)

                // notify observers that the remark time was changed
                Observation.instance.post(64,
                    remarkId, remarkTime, editTimeLinks, active > 0, response.getString("deleteTimeLeft"))
            }
            .execute()
    }

}
