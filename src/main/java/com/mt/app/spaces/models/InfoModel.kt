/*
 * Holds the server's common link settings as one shared instance. getInstance creates it once and
 * fills it from the JSON string cached in shared preferences under "info_model". load fetches
 * fresh values with the "getCommonLinksInfo" post, applies them through setAttributes and rewrites
 * that cache. isLoaded lives in the companion object, so every instance shares it, and it stops
 * load from sending the request again. The URL builders put caller values into server templates by
 * replacing stub substrings, so they need the template and stub fields to be non-null, or the !!
 * operators throw NullPointerException.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

class InfoModel private constructor() : BaseModel() {
    @ModelField(json = "iconUrl")
    var mIconUrl: String? = null

    @ModelField(json = "mysiteUrl")
    var mysiteUrl: String? = null

    @ModelField(json = "mysiteNameStub")
    var mMysiteNameStub: String? = null

    @ModelField(json = "phoneConfirmUrl")
    private var mPhoneConfirmUrl: String? = null

    @ModelField(json = "emailConfirmUrl")
    private var mEmailConfirmUrl: String? = null

    @ModelField(json = "contactStub")
    private var mContactStub: String? = null

    @ModelField(json = "ckStub")
    private var mCkStub: String? = null

    @ModelField(json = "apiSuffix")
    var apiSuffix: String? = null

    @ModelField(json = "neoapiSuffix")
    var neoapiSuffix: String? = null

    @ModelField(json = "ajaxSuffix")
    var ajaxSuffix: String? = null

    @ModelField(json = "xhrSuffix")
    var xhrSuffix: String? = null

    @ModelField(json = "lp")
    var lp: String? = null

    @ModelField(json = "siteDomain")
    var siteDomain: String? = null

    @ModelField(json = "phoneUrl")
    var phoneUrl: String? = null
        private set

    val iconUrl: String?
        get() = if (!mIconUrl!!.startsWith("http")) {
            Const.protocol + ":" + mIconUrl
        } else {
            mIconUrl
        }

    /**
     * With lp set to "lp.host", this yields Const.protocol + "://lp.host". No check is made for an
     * empty or null lp.
     */
    val lpDomain: String get() = Const.protocol + "://" + lp

    fun getMySiteUrl(name: String?): String {
        return mysiteUrl!!.replace(mMysiteNameStub!!, name!!)
    }

    fun getPhoneConfirmUrl(phone: String?, ck: String?): String {
        // The contact stub is replaced before the ck stub. If the phone text itself contains the
        // ck stub, that text is replaced by ck as well.
        var url = mPhoneConfirmUrl!!.replace(mContactStub!!, phone!!)
        url = url.replace(mCkStub!!, ck!!)
        return url
    }

    fun getEmailConfirmUrl(email: String?, ck: String?): String {
        // Uses the same contact and ck stubs as getPhoneConfirmUrl, only with the email template.
        var url = mEmailConfirmUrl!!.replace(mContactStub!!, email!!)
        url = url.replace(mCkStub!!, ck!!)
        return url
    }

    /**
     * Клонирование объекта
     * @return InfoModel
     * @throws CloneNotSupportedException
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun init() {
        super.init()
        // Resets every string field to empty except phoneUrl, which keeps its value.
        apiSuffix = ""
        neoapiSuffix = ""
        ajaxSuffix = ""
        xhrSuffix = ""
        lp = ""
        mIconUrl = ""
        mysiteUrl = ""
        mMysiteNameStub = ""
        mPhoneConfirmUrl = ""
        mEmailConfirmUrl = ""
        mContactStub = ""
        mCkStub = ""
        siteDomain = ""
    }

    /**
     * Загрузка информации опривязке и т.д.
     */
    fun load() {
        // isLoaded becomes true only inside the success callback. A call made while an earlier
        // request is still pending therefore sends a second request.
        if (isLoaded) return
        val params = ApiParams()
        // Applies the response to this object, marks the model loaded and saves the raw JSON.
        // getInstance reads that saved JSON back when it creates the instance in a later run.
        val success = { _: Int, response: JSONObject ->
            setAttributes(response)
            isLoaded = true

            SpacesApp.instance.sharedPreferences.edit()
                .putString("info_model", response.toString()).apply()
        }

        // No failure handler is attached here. On failure the fields keep their previous values
        // and isLoaded stays false, so a later load tries again.
        ApiQuery
            .post(ApiQuery.getAction("api/common"), "getCommonLinksInfo", params)
            .onSuccess(success)
            .execute()
    }

    fun reload() {
        isLoaded = false
        load()
    }

    /**
     * Narrows the return type to InfoModel so callers can chain calls without a cast.
     */
    override fun setAttributes(json: JSONObject): InfoModel {
        super.setAttributes(json)
        return this
    }

    object Contract : BaseModel.Contract() {
        // INFO MODEL
        const val ICON_URL = "iconUrl"
        const val MYSITE_URL = "mysiteUrl"
        const val MYSITE_NAME_STUB = "mysiteNameStub"
        const val PHONE_CONFIRM_URL = "phoneConfirmUrl"
        const val EMAIL_CONFIRM_URL = "emailConfirmUrl"
        const val CONTACT_STUB = "contactStub"
        const val CK_STUB = "ckStub"
        const val API_SUFFIX = "apiSuffix"
        const val AJAX_SUFFIX = "ajaxSuffix"
        const val NEOAPI_SUFFIX = "neoapiSuffix"
        const val XHR_SUFFIX = "xhrSuffix"
        const val LONG_POLLING = "lp"
        const val SITE_DOMAIN = "siteDomain"
        const val PHONE_URL = "phoneUrl"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<InfoModel>()
        private var INSTANCE: InfoModel? = null
        var isLoaded = false
            private set

        @JvmStatic
        fun getInstance(): InfoModel {
            // The cached JSON is applied only here, on first creation and only while isLoaded is
            // false. Later calls return the same object.
            if (INSTANCE == null) {
                INSTANCE = InfoModel()

                if (!isLoaded) {
                    val rawInfo: String? = SpacesApp.instance.sharedPreferences
                        .getString("info_model", "")
                    // A missing or empty cache value is skipped, which leaves the init defaults in
                    // place.
                    if (rawInfo != null && "" != rawInfo) {
                        // Malformed cached JSON is ignored, and the instance keeps its defaults
                        // until load succeeds.
                        try {
                            INSTANCE!!.setAttributes(JSONObject(rawInfo))
                        } catch (e: JSONException) {
                        }
                    }
                }
            }
            return INSTANCE!!
        }

        /**
         * Without this JVM name, the property's getter would also compile to getInstance() and
         * clash with the function above.
         */
        @get:JvmName("instanceProp")
        val instance: InfoModel
            get() = getInstance()
    }
}
