/*
 * Models the signed-in user, with fields filled from a JSON attributes object through ModelField
 * keys listed in Contract. Data can arrive through the constructors, through load, which expects
 * the fields nested under "attributes", or through networkUpdate, which posts the "sid" cookie to
 * the session check action. On success it applies the returned attributes and also stores their
 * JSON text with the account manager. setAttributes then applies the journal pro flag, and init
 * resets the listed fields to defaults, such as outerId -1 and panel location bottom.
 */
package com.mt.app.spaces.models.user

import android.os.Parcelable
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.SpacCookieManager
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.mail.ContactModel
import org.json.JSONException
import org.json.JSONObject

class SessionUserModel: BaseModel {

    /**
     * Filled from "nid"; init sets it to -1, and userId returns it.
     */
    @ModelField(json = Contract.NID)
    override var outerId: Int = 0
    @ModelField(json = Contract.JOURNAL_TABLE_NUMBER)
    var journalTableNumber: Int = 0
        private set
    @ModelField(json = Contract.MAIL_TABLE_NUMBER)
    var mailTableNumber: Int = 0
        private set
    @ModelField(json = Contract.LENTA_TABLE_NUMBER)
    var lentaTableNumber: Int = 0
        private set

    @ModelField(json = Contract.NAME)
    var name: String? = null
    @ModelField(json = Contract.CONFIRM_PHONE)
    var isConfirmPhone: Boolean = false
        private set
    @ModelField(json = Contract.AVATAR)
    var avatar: String? = null
    @ModelField(json = Contract.AUTOREG)
    var isAutoreg: Boolean = false
        private set
    @ModelField(json = Contract.PHONE)
    var phone: String? = null
    @ModelField(json = Contract.JOURNAL_PRO_MODE)
    var isJournalPro: Boolean = false
        private set
    @ModelField(json = Contract.CHANNEL_ID)
    var channelId: String? = null
        private set
    @ModelField(json = Contract.CK)
    var ck: String? = null
        private set
    @ModelField(json = Contract.KARMA)
    var karma: Double = 0.0
    @ModelField(json = Contract.MALE)
    private var male: Int = 0

    @ModelField(json = Contract.SYNCHRONIZED)
    var isSynchronized: Boolean = false

    @ModelField(json = Contract.TILES_PER_PAGE)
    var tilesPerPage: Int = 0
        private set
    @ModelField(json = Contract.REKLAMA_OFF)
    private var mReklamaOff: Int = 0
    @ModelField(json = Contract.PANEL_LOCATION)
    var panelLocation: String? = null
    @ModelField(json = Contract.SORT_ORDER)
    var sortOrder: Int = 0
        private set
    @ModelField(json = Contract.ITEMS_PER_PAGE)
    var itemsPerPage: Int = 0
        private set

    constructor() {
    }


    constructor(attributes: JSONObject) : super(attributes)

    constructor(attributes: String) : super(attributes)

    /**
     * A male value of 0 counts as female, and only a positive value counts as male, so a negative
     * value makes both isFemale and isMale false.
     */
    fun isFemale(): Boolean {
        return male == 0
    }

    val isMale: Boolean
        get() = male > 0

    /**
     * Only the fields assigned in init are reset here; the cached contact from getContact is not
     * cleared.
     */
    fun clearAttributes() {
        init()
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    private var mContactModel: ContactModel? = null

    /**
     * Built on the first call from the current name and avatar, then reused, so later changes to
     * name or avatar, including a reset through init, do not reach the returned contact.
     */
    fun getContact(): ContactModel {
        if (mContactModel == null) {
            mContactModel = ContactModel()
            mContactModel!!.name = name
            mContactModel!!.avatar = avatar
        }
        return mContactModel!!
    }

    /**
     * A session user offers no item actions in any list.
     */
    override fun getItemActions(listFrom: Int): MutableList<ItemAction> {
        return mutableListOf()
    }


    /**
     * Returns the "CK" value, which is an empty string after init.
     */
    val token: String?
        get() = ck

    val userId: Int
        get() {
            return outerId
        }

    override fun init() {
        super.init()
        channelId = ""
        ck = ""
        isJournalPro = false
        outerId = -1
        name = ""
        avatar = ""
        mReklamaOff = 0
        panelLocation = PANEL_LOCATION.BOTTOM
        sortOrder = 0
        karma = 0.0
        male = 0
    }

    val isOnline: Boolean
        get() = true

    val isReklamaOff: Boolean
        get() = mReklamaOff > 0

    /**
     * getJSONObject throws JSONException when the "attributes" key is missing or is not an object,
     * and nothing is applied in that case.
     */
    @Throws(JSONException::class)
    fun load(json: JSONObject) {

        val attributesJSON = json.getJSONObject("attributes")

        setAttributes(attributesJSON)
    }

    fun networkUpdate() {

        val params = ApiParams()
        // Falls back to an empty sid when the web view has no such cookie.
        params.put("sid", SpacCookieManager.getInstance().getWebViewCookie("sid") ?: "")

        ApiQuery.post(ApiQuery.getAction("api/session"), "check", params)
                .onSuccess { _: Int, response: JSONObject ->

                    setAttributes(response.getJSONObject("attributes"))
                    // getString returns the attributes object as JSON text, so the stored copy
                    // matches what was just applied.
                    AppAccountManager.getInstance().setAccountUserJson(response.getString("attributes"))
                }
                .onFailure { _: Int, _: JSONObject? -> }
                .execute()
    }

    /**
     * Runs after the base mapping of the ModelField keys, so the check below takes effect last.
     */
    override fun setAttributes(attributes: JSONObject): SessionUserModel {
        super.setAttributes(attributes)

        // This code only ever sets the flag to true: for example, "journal_pro_mode": 1 sets it,
        // but a later 0 or a missing key leaves it unchanged until init runs.
        if (attributes.has(Contract.JOURNAL_PRO_MODE) && attributes.optInt(Contract.JOURNAL_PRO_MODE, 0) > 0) {
            isJournalPro = true
        }

        return this
    }


    /**
     * Stored as 1 or 0 because isReklamaOff tests for a value above zero, the same form the
     * "reklama_off" key supplies.
     */
    fun setReklamaOff(off: Boolean) {
        mReklamaOff = if (off) 1 else 0
    }

    /**
     * Extends the contact keys; note that the token key is the uppercase "CK".
     */
    object Contract : ContactModel.Contract() {
        const val MALE = "male"
        const val LENTA_TABLE_NUMBER = "lentaTbNm"
        const val MAIL_TABLE_NUMBER = "mailTbNm"
        const val JOURNAL_TABLE_NUMBER = "journalTbNm"
        const val CHANNEL_ID = "channel_id"
        const val AVATAR = "avatar"
        const val NAME = "name"
        const val AUTOREG = "isAutoreg"
        const val SYNCHRONIZED = "synchronized"
        const val JOURNAL_PRO_MODE = "journal_pro_mode"
        const val CONFIRM_PHONE = "confirm_phone"
        const val CK = "CK"
        const val NID = "nid"
        const val TILES_PER_PAGE = "tiles_per_page"
        const val REKLAMA_OFF = "reklama_off"
        const val PANEL_LOCATION = "panel_location"
        const val SORT_ORDER = "sort_order"
        const val KARMA = "karma"
        const val ITEMS_PER_PAGE = "items_per_page"
        const val PHONE = "phone"
    }

    /**
     * Allowed values for panelLocation; init picks BOTTOM.
     */
    object PANEL_LOCATION {
        const val TOP = "top"
        const val BOTTOM = "bottom"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<SessionUserModel>()
    }
}
