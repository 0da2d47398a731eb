/*
 * Wraps the "api/anketa" server actions for viewing and editing a user profile in callback-based
 * helpers. Each method builds ApiParams, posts them through ApiQuery with an action name, parses
 * the response into models inside onSuccess and passes them to a lambda from the caller, so no
 * method returns a result directly. The methods that change data add the CK value from
 * SpacesApp.instance, while the read methods do not. Failures are handled in three ways: edit
 * rebuilds widgets from the error body, several setters only show a toast, and the rest register
 * no failure handler.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.acl.ACLSettingsModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.user.ProfileModel
import com.mt.app.spaces.models.user.UserPageModel
import com.mt.app.spaces.models.user.anketa.AnketaDatingEditModel
import com.mt.app.spaces.models.user.anketa.AnketaSectionModel
import com.mt.app.spaces.models.user.anketa.CommonAnketaModel
import com.mt.app.spaces.models.user.anketa.biography.BiographyListModel

/**
 * Keeps no state of its own, so calls do not depend on each other or on their order.
 */
object AnketaController {

    /**
     * Only avatar is filled from the response, with the default avatar the server sends back, so
     * chooseArea and rotate keep their defaults of "" and 0.
     */
    fun photoDelete(onSuccess: (EditPhotoInfo) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "photoDelete", ApiParams().apply {
            put("CK", SpacesApp.instance.ck)
        })
            .onSuccess { _, response ->
                onSuccess(EditPhotoInfo().also {
                    it.avatar = response.getString("default_avatar_2x")
                })
            }
            .execute()
    }

    /**
     * Photo is the numeric id of the picture to use, and the response fills all three
     * EditPhotoInfo fields. rotate is stored exactly as the server returns it.
     */
    fun photoEdit(photo: Int, onSuccess: (EditPhotoInfo) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "photoEdit", ApiParams().apply {
            put("Photo", photo)
            put("CK", SpacesApp.instance.ck)
        })
            .onSuccess { _, response ->
                onSuccess(EditPhotoInfo().also {
                    it.avatar = response.getString("avatar_2x")
                    it.chooseArea = response.getString("choose_area_2x")
                    it.rotate = response.getInt("rotate")
                })
            }
            .execute()
    }

    /**
     * The form values are compiled first, and then S and CK are put into the same ApiParams. On
     * success the server's notification_message is shown as a toast before onSuccess runs. On
     * failure the widgets are rebuilt from the error body so the caller can redraw the form. Each
     * list stays null when its key is absent, so callers can tell "not sent" apart from "sent
     * empty".
     */
    fun edit(section: Int, params: EditParams, onSuccess: () -> Unit, onFail: (ArrayList<BaseModel>?, ArrayList<BaseModel>?, ArrayList<ACLSettingsModel?>?) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "edit", params.compile().also {
            it.put("S", section)
            it.put("CK", SpacesApp.instance.ck)
        })
            .onSuccess { _, response ->
                SpacesApp.instance.showToast(response.getString("notification_message"), Toast.LENGTH_SHORT)
                onSuccess.invoke()
            }
            .onFailure { _, response ->
                if (response != null) {
                    SpacesApp.instance.showToast(response.getString("error"), Toast.LENGTH_SHORT)

                    // Entries for which BaseModel.instanceByJSON yields null are skipped, so this
                    // list can be shorter than the JSON array.
                    var biographyWidget: ArrayList<BaseModel>? = null
                    if (response.has("biography_widgets")) {
                        biographyWidget = ArrayList()
                        val widgets = response.getJSONArray("biography_widgets")
                        for (i in 0 until widgets.length()) {
                            BaseModel.instanceByJSON(widgets.getJSONObject(i))?.apply {
                                biographyWidget.add(this)
                            }
                        }
                    }

                    // widgetsList and acl grow together, and an ACL entry (or null) is added only
                    // when a widget was built, so index i matches in both. For example, with
                    // entries A (no settings), B (not parsed) and C (with settings), the result is
                    // widgetsList [A, C] and acl [null, settings of C].
                    var widgetsList: ArrayList<BaseModel>? = null
                    var acl: ArrayList<ACLSettingsModel?>? = null
                    if (response.has("widgets")) {
                        widgetsList = ArrayList()
                        acl = ArrayList()
                        val widgets = response.getJSONArray("widgets")
                        for (i in 0 until widgets.length()) {
                            val widget = widgets.getJSONObject(i)
                            BaseModel.instanceByJSON(widget.getJSONObject("widget"))?.apply {
                                widgetsList.add(this)

                                if (widget.has("access_settings")) {
                                    acl.add(ACLSettingsModel().also { it.setAttributes(widget.getJSONObject("access_settings")) })
                                } else {
                                    acl.add(null)
                                }
                            }
                        }
                    }

                    // This is reached only when the failure carries a body. With a null response,
                    // neither a toast is shown nor onFail called.
                    onFail.invoke(biographyWidget, widgetsList, acl)
                }
            }
            .execute()
    }


    /**
     * Add=1 is sent only when add is true, and it is omitted otherwise. There is no failure
     * handler, so on failure onSuccess is simply never called. Every part passed to onSuccess is
     * null when its key is missing.
     */
    fun getEditWidgets(section: Int, add: Boolean = false,
                       onSuccess: (ArrayList<BaseModel>?, BiographyListModel?, ArrayList<BaseModel>?, ArrayList<ACLSettingsModel?>?, PreviewPictureModel?, AnketaDatingEditModel?) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "getEditWidgets", ApiParams().apply {
            put("S", section)
            if (add) {
                put("Add", 1)
            }
        })
            .onSuccess { _, response ->

                var biographyWidget: ArrayList<BaseModel>? = null
                if (response.has("biography_widgets")) {
                    biographyWidget = ArrayList()
                    val widgets = response.getJSONArray("biography_widgets")
                    for (i in 0 until widgets.length()) {
                        BaseModel.instanceByJSON(widgets.getJSONObject(i))?.apply {
                            biographyWidget.add(this)
                        }
                    }
                }

                // The flat list model is parsed from "items_list" only if the response has that
                // key.
                var itemsList: BiographyListModel? = null
                if (response.has("items_list")) {
                    itemsList = BiographyListModel().also { it.setAttributes(response.getJSONObject("items_list")) }
                }

                var widgetsList: ArrayList<BaseModel>? = null
                var acl: ArrayList<ACLSettingsModel?>? = null
                // Same pairing as in edit: acl[i] holds the access settings of widgetsList[i], or
                // null when that widget has none.
                if (response.has("widgets")) {
                    widgetsList = ArrayList()
                    acl = ArrayList()
                    val widgets = response.getJSONArray("widgets")
                    for (i in 0 until widgets.length()) {
                        val widget = widgets.getJSONObject(i)
                        BaseModel.instanceByJSON(widget.getJSONObject("widget"))?.apply {
                            widgetsList.add(this)

                            if (widget.has("access_settings")) {
                                acl.add(ACLSettingsModel().also { it.setAttributes(widget.getJSONObject("access_settings")) })
                            } else {
                                acl.add(null)
                            }
                        }
                    }
                }

                var previewPicture: PreviewPictureModel? = null
                // The avatar widget is parsed only when avatar_edit is positive. A missing
                // avatar_edit or a value of 0 leaves previewPicture null, and a positive value
                // requires "avatar_widget" to be present.
                if (response.optInt("avatar_edit", 0) > 0) {
                    previewPicture = PreviewPictureModel().also { it.setAttributes(response.getJSONObject("avatar_widget")) }
                }

                var datingEdit: AnketaDatingEditModel? = null
                if (response.has("dating_edit_widget")) {
                    datingEdit = AnketaDatingEditModel().also { it.setAttributes(response.getJSONObject("dating_edit_widget")) }
                }

                onSuccess.invoke(biographyWidget, itemsList, widgetsList, acl, previewPicture, datingEdit)
            }
            .execute()
    }

    /**
     * The whole response object becomes the model, with no nested key.
     */
    fun getCommon(userName: String, onSuccess: (CommonAnketaModel) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "getCommon", ApiParams().apply {
            put("user_name", userName)
        })
            .onSuccess { _, response ->
                onSuccess.invoke(CommonAnketaModel().also { it.setAttributes(response) })
            }
            .execute()
    }

    /**
     * Sections keep the order of the "sections" array. That key must be present, even if the array
     * is empty.
     */
    fun getSections(userName: String, onSuccess: (ArrayList<AnketaSectionModel>) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "getSections", ApiParams().apply {
            put("user_name", userName)
        })
            .onSuccess { _, response ->
                val sections = ArrayList<AnketaSectionModel>()
                val items = response.getJSONArray("sections")
                for (i in 0 until items.length()) {
                    sections.add(AnketaSectionModel().also { it.setAttributes(items.getJSONObject(i)) })
                }

                onSuccess.invoke(sections)
            }
            .execute()
    }

    /**
     * Unlike getCommon and getProfile, the model is read from the nested "widget" object.
     */
    fun getUser(userName: String, onSuccess: (UserPageModel) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "getUser", ApiParams().apply {
            put("user_name", userName)
        })
            .onSuccess { _, response ->
                onSuccess.invoke(UserPageModel().also { it.setAttributes(response.getJSONObject("widget")) })
            }
            .execute()
    }


    /**
     * The profile page of a user (anketa/getProfile). from tells the server which screen opened
     * the profile.
     */
    fun getProfile(userName: String, from: String, onSuccess: (ProfileModel) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "getProfile", ApiParams().apply {
            put("user_name", userName)
            // An empty from leaves the parameter out entirely instead of sending an empty value.
            if (from.isNotEmpty()) put("from", from)
        })
            .onSuccess { _, response ->
                onSuccess.invoke(ProfileModel().also { it.setAttributes(response) })
            }
            .execute()
    }

    /**
     * Saves the status line (anketa/statusEdit).
     */
    fun statusEdit(status: String, onSuccess: () -> Unit) {
        // On failure, a toast with the text from ApiQuery.getCodeString is the only outcome.
        // onSuccess is not called and no failure callback exists.
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "statusEdit", ApiParams().apply {
            put("status", status)
            put("CK", SpacesApp.instance.ck)
        })
            .onSuccess { _, _ -> onSuccess.invoke() }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }

    /**
     * Saves the thumbnail area of the avatar (anketa/photoAreaEdit). The caller gets the new
     * avatar and the new area picture.
     */
    fun photoAreaEdit(area: String, onSuccess: (avatar: String, chooseArea: String) -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "photoAreaEdit", ApiParams().apply {
            put("Area", area)
            put("CK", SpacesApp.instance.ck)
        })
            .onSuccess { _, response ->
                onSuccess.invoke(response.optString("avatar_2x", ""), response.optString("choose_area_2x", ""))
            }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }

    /**
     * Sets the city of the profile (anketa/cityEdit).
     */
    fun cityEdit(city: Int, onSuccess: () -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "cityEdit", ApiParams().apply {
            put("City", city)
            put("CK", SpacesApp.instance.ck)
        })
            .onSuccess { _, _ -> onSuccess.invoke() }
            .onFailure { _, response ->
                if (response != null) SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }
            .execute()
    }

    /**
     * Dismisses the suggested city (anketa/closeAllegedCity).
     */
    fun closeAllegedCity(onSuccess: () -> Unit) {
        // There is no failure handler, so a failed dismissal is silent and onSuccess is not
        // called.
        ApiQuery.post(ApiQuery.getAction("api/anketa"), "closeAllegedCity", ApiParams().apply {
            put("CK", SpacesApp.instance.ck)
        })
            .onSuccess { _, _ -> onSuccess.invoke() }
            .execute()
    }

    /**
     * Carries the photo fields from photoDelete and photoEdit. Fields that a response does not set
     * keep "" and 0.
     */
    class EditPhotoInfo {

        var avatar = ""
        var chooseArea = ""
        var rotate = 0

        /**
         * The codes count quarter turns clockwise from zero, so degrees equal code × 90; for
         * example, ANGLE_270 is 3, and 3 × 90 is 270.
         */
        object ROTATE {
            const val ANGLE_0 = 0                  //0 градусов
            const val ANGLE_90 = 1                 //90 градусов
            const val ANGLE_180 = 2                //180 градусов
            const val ANGLE_270 = 3                //270 градусов
        }
    }

    class EditParams {
        /**
         * Keys and values are nullable so callers can store raw form values, and compile filters
         * them. LinkedHashMap keeps insertion order, so entries reach ApiParams in the order they
         * were put.
         */
        var params: MutableMap<String?, String?> = LinkedHashMap()

        /**
         * An entry without a name or a value is not sent.
         */
        fun compile(): ApiParams {
            return ApiParams().also { apiParams ->
                for ((key, value) in params.entries) {
                    // For example, {"a"→"1", "b"→null, null→"x"} sends only a=1, and an empty map
                    // yields an empty ApiParams.
                    if (key != null && value != null) apiParams.put(key, value)
                }
            }
        }
    }

}
