/*
 * Sends an account-restore request for a contact to api/reg and turns the reply into a message to
 * show the user. A progress dialog opens before the request and is closed at the start of both the
 * success and the failure handler. On success, the reply's type picks the message: a fixed text
 * for email; for phone, either a two-part formatted text built from call_details or a fixed text
 * when no call details came. The caller then gets the type, name, contact, message and whether
 * call details were present. On failure the caller gets the server's code and error string.
 */
package com.mt.app.spaces.controllers

import android.text.Html
import android.text.TextUtils
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONException
import org.json.JSONObject

object RegController {

    fun restore(
        contact: String,
        type: String?,
        onSuccess: (type: String, name: String, contact: String, msg: CharSequence, connectionDetails: Boolean) -> Unit,
        onFail: ((code: Int, error: String) -> Unit)
    ) {
        val params = ApiParams()
        params.put("contact", contact)
        params.put("CK", SpacesApp.instance.ck)

        // When type is given, the request also carries type and Submit=1; when it is null, only
        // contact and CK are sent.
        if (type != null) {
            params.put("type", type)
            params.put("Submit", 1)
        }

        // Both handlers below hide this dialog as their first step, so it closes on success and on
        // failure alike.
        Toolkit.showProgressDialog(R.string.loading)

        ApiQuery.post(ApiQuery.getAction("api/reg"), "restore_request", params)
            .onSuccess { _: Int, response: JSONObject ->
                Toolkit.hideProgressDialog()

                // Stays empty when type is neither email nor phone, or when call_details lacks one
                // of the fields read below.
                var msg: CharSequence = ""

                // getString throws if the reply has no type, unlike the optString calls used for
                // name and contact below.
                val restoreType = response.getString("type")

                if (restoreType == "email") {
                    msg = SpacesApp.s(R.string.send_code_on_email)
                } else if (restoreType == "phone") {
                    if (response.has("call_details")) {
                        try {
                            val callDetails = response.getJSONObject("call_details")
                            // With a name, the nick variant takes name, phone_tel and phone; both
                            // variants then add a blank line and restore_descr_2 filled from
                            // ttl_conan.
                            msg = if (response.has("name")) {
                                TextUtils.concat(
                                    Html.fromHtml(
                                        SpacesApp.s(
                                            R.string.restore_descr_with_nick_1,
                                            response.getString("name"), callDetails.getString("phone_tel"), callDetails.getString("phone")
                                        ),
                                        Html.FROM_HTML_MODE_LEGACY
                                    ), "\n", "\n",
                                    Html.fromHtml(
                                        SpacesApp.s(
                                            R.string.restore_descr_2,
                                            callDetails.getString("ttl_conan")
                                        ), Html.FROM_HTML_MODE_LEGACY
                                    )
                                )
                            } else {
                                TextUtils.concat(
                                    Html.fromHtml(
                                        SpacesApp.s(
                                            R.string.restore_descr_1,
                                            callDetails.getString("phone_tel"), callDetails.getString("phone")
                                        ),
                                        Html.FROM_HTML_MODE_LEGACY
                                    ), "\n", "\n",
                                    Html.fromHtml(
                                        SpacesApp.s(
                                            R.string.restore_descr_2,
                                            callDetails.getString("ttl_conan")
                                        ),
                                        Html.FROM_HTML_MODE_LEGACY
                                    )
                                )
                            }
                        } catch (e: JSONException) {
                            // incomplete call details: keep the empty message
                        }
                    } else {
                        msg = SpacesApp.s(R.string.send_code_on_phone)
                    }
                }

                // connectionDetails is true whenever call_details exists, even if reading it
                // failed and msg stayed empty; optString does not throw when name or contact is
                // absent.
                onSuccess(
                    restoreType,
                    response.optString("name"),
                    response.optString("contact"),
                    msg,
                    response.has("call_details")
                )
            }
            .onFailure { _: Int, response: JSONObject? ->
                Toolkit.hideProgressDialog()

                // onFail is reached only with a non-null reply that holds an integer code;
                // otherwise the only visible effect is the closed dialog.
                if (response != null) {
                    try {
                        onFail(response.getInt("code"), ApiQuery.getCodeString(response))
                    } catch (e: JSONException) {
                        // no error code in the response
                    }
                }
            }.execute()
    }
}
