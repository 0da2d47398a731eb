/*
 * Models a diary topic: setAttributes fills its annotated fields from JSON, and pack/unpack write
 * and read the same fields in a fixed order. A nested DiaryAccessModel holds the topic's access
 * setting. It turns that setting into request parameters with fillParams and loads its icon from
 * app assets. getItemActions builds the edit, pin or unpin, and delete menu entries, and hides any
 * entry whose matching field in access is non-empty. The pin and delete entries call
 * DiaryController and report back through the ActionProcessor. pack and unpack must stay in step
 * field by field, including the presence flags written before the two nested models.
 */
package com.mt.app.spaces.models.diary

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.TextUtils
import androidx.core.util.ObjectsCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.diary.fragments.CreateDiaryTopicFragment
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Access
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

open class BaseDiaryTopicModel : BaseModel() {

    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val TYPE = "type"
        const val ADULT = "adult"
        const val ACCESS_SETTING = "access_settings"
        const val ACCESS = "access"
        const val IS_FIXED = "is_fixed"
    }

    @ModelField(json = Contract.ID)
    override var outerId = 0

    @ModelField(json = Contract.TYPE)
    var type = 0
        private set

    @ModelField(json = Contract.ADULT)
    private var mAdult = 0
    @ModelField(json = Contract.ACCESS_SETTING)
    var accessSettings: DiaryAccessModel? = null
    @ModelField(json = Contract.ACCESS)
    var access: DiaryTopicAccessModel? = null

    @ModelField(json = Contract.IS_FIXED)
    var isFixed: Boolean = false

    /**
     * comId, userName and address are not filled by setAttributes here, are not packed and are not
     * compared in areContentsTheSame, so they do not survive a pack/unpack round trip.
     */
    var comId = 0
    var userName = ""
    var address = ""

    val isAdult: Boolean get() = mAdult > 0

    /**
     * Access setting of a topic. outerId is the access type, and password or usersList carry the
     * extra data that type needs when fillParams sends it.
     */
    class DiaryAccessModel : BaseModel() {

        object Contract : BaseModel.Contract() {
            const val ID = "id"
            const val ICON = "icon"
            const val TITLE = "title"
            const val EDITABLE = "editable"
            const val PASSWORD = "password"
            const val LIST = "list"
        }

        @ModelField(json = Contract.ID)
        override var outerId = 0
        @ModelField(json = Contract.ICON)
        var icon: String? = null
        @ModelField(json = Contract.TITLE)
        var title: String? = null
        @ModelField(json = Contract.EDITABLE)
        var editable: Boolean = false
        @ModelField(json = Contract.PASSWORD)
        var password: String? = null
        @ModelField(json = Contract.LIST)
        var usersList: ArrayList<String>? = null

        @Throws(CloneNotSupportedException::class)
        override fun clone(): Any {
            return super.clone()
        }

        override fun setAttributes(json: JSONObject): DiaryAccessModel {
            super.setAttributes(json)

            // Editable only when the key is present and its integer value is above zero; a missing
            // key or 0 gives false.
            editable = json.has(Contract.EDITABLE) && json.optInt(Contract.EDITABLE, 0) > 0

            try {
                // A missing or null list keeps whatever usersList is already held.
                if (!json.has(Contract.LIST) ||
                    json.isNull(Contract.LIST)) {
                    return this
                }

                val arr = json.getJSONArray(Contract.LIST)
                val userNames: MutableList<String> = ArrayList()
                for (i in 0 until arr.length()) {
                    // Collects the name of each object entry and skips non-objects and objects
                    // without a name, so [{"name":"a"},{"id":3}] yields ["a"].
                    val userObj = arr.optJSONObject(i) ?: continue
                    if (userObj.has("name")) {
                        userNames.add(userObj.optString("name"))
                    }
                }
                // An array with no usable names leaves usersList as it was instead of emptying it.
                if (userNames.size > 0) {
                    usersList = ArrayList(userNames)

                }
            } catch (e: JSONException) {
                // a malformed user list keeps the previous value
            }
            return this
        }

        /**
         * Writes the access type and its extra data into params, adding postfix to each key, so
         * postfix "2" gives "M2", "pass2" and "usErs2". password must be non-null for the password
         * type and usersList non-null for the list type, or the !! throws.
         */
        fun fillParams(params: ApiParams, postfix: String) {
            params.put("M$postfix", outerId)

            if (outerId == Access.TYPE.BY_PASSWORD) {
                params.put("pass$postfix", password!!)
            }

            if (outerId == Access.TYPE.BY_ACCESS_LIST) {
                params.put("usErs$postfix", usersList!!)
            }
        }

        override fun init() {
            super.init()
            // Defaults describe the open-to-all setting with an empty password and an empty user
            // list; unpack appends names to this list through usersList!!.
            icon = "access/ac_all_grey"
            title = SpacesApp.s(R.string.all)

            editable = false
            password = ""
            usersList = ArrayList()
        }

        override fun pack(stream: AbstractSerializedData, constructor: Int): DiaryAccessModel {
            // Layout after the base fields is icon, title, password, editable, then the user count
            // followed by each name; unpack reads them in the same order.
            super.pack(stream, constructor)
            stream.writeString(icon)
            stream.writeString(title)
            stream.writeString(password)
            stream.writeBool(editable)
            stream.writeInt32(usersList!!.size)
            usersList!!.forEach {
                stream.writeString(it)
            }
            return this
        }

        @Throws(IOException::class)
        fun getIconDrawable(): Drawable {
            // The asset path is the icon plus "_2x.png", so "access/ac_all_grey" opens
            // "access/ac_all_grey_2x.png". use closes the stream, and a null result from
            // createFromStream throws through !!.
            return SpacesApp.getInstance().assets.open("$icon" + "_2x.png").use {
                Drawable.createFromStream(it, null)
            }!!
        }

        override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): DiaryAccessModel {
            super.unpack(stream, readConstructor, exception)
            icon = stream.readString(exception)
            title = stream.readString(exception)
            password = stream.readString(exception)
            editable = stream.readBool(exception)

            // Reads the count that pack wrote and appends that many names to the existing
            // usersList.
            var len = stream.readInt32(exception)
            for (i in 0 until len) {
                usersList!!.add(stream.readString(exception))
            }
            return this
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Each entry is offered only when access is null or its matching field (edit, fix, delete) is
     * empty, so a non-empty value hides that entry. isFixed decides whether the pin or the unpin
     * entry is shown, never both.
     */
    fun getItemActions(context: Context, processor: DiaryPageModel.ActionProcessor): List<ItemAction> {
        val actions = ArrayList<ItemAction>()
        val model = this
        if ((access == null) || TextUtils.isEmpty(access!!.edit)) {
            actions.add(
                ItemAction()
                    .setAct(1)
                    .setName(SpacesApp.s(R.string.edit))
                    .setIcon(R.drawable.ic_edit)
                    .setTextColor(R.color.grey_to_black)
                    .setRun(Runnable { CreateDiaryTopicFragment.setupAndShow(model.outerId) })
            )
        }

        if ((access == null) || TextUtils.isEmpty(access!!.fix)) {
            if (isFixed) {
                actions.add(
                    ItemAction()
                        .setAct(3)
                        .setName(SpacesApp.s(R.string.to_unpin))
                        .setIcon(R.drawable.ic_pin)
                        .setTextColor(R.color.grey_to_black)
                        .setRun(Runnable {
                            // The callback stores the state passed back by DiaryController,
                            // refreshes the model with update and then notifies the processor. The
                            // model therefore shows the reported state, not the state the user
                            // asked for.
                            DiaryController.fix(model.outerId) { state: Boolean ->
                                model.isFixed = state
                                model.update()
                                processor.onPin(state)
                            }
                        })
                )
            } else {
                actions.add(
                    ItemAction()
                        .setAct(2)
                        .setName(SpacesApp.s(R.string.to_pin))
                        .setIcon(R.drawable.ic_pin)
                        .setTextColor(R.color.grey_to_black)
                        .setRun(Runnable {
                            DiaryController.fix(model.outerId) { state: Boolean ->
                                model.isFixed = state
                                model.update()
                                processor.onPin(state)
                            }
                        })
                )
            }
        }

        if ((access == null) || TextUtils.isEmpty(access!!.delete)) {
            actions.add(
                ItemAction()
                    .setAct(3)
                    .setName(SpacesApp.s(R.string.delete))
                    .setIcon(R.drawable.ic_remove)
                    .setTextColor(R.color.grey_to_black)
                    .setRun(Runnable {
                        // Only the processor is notified after deletion; the model itself is left
                        // unchanged.
                        DiaryController.delete(model.outerId) {
                            processor.onDelete()
                        }
                    })
            )
        }

        return actions
    }

    override fun areContentsTheSame(o: Any): Boolean {
        if (o !is BaseDiaryTopicModel) {
            return false
        }
        // Compares adult through isAdult, so mAdult values 1 and 2 count as equal. comId, userName
        // and address play no part.
        return outerId == o.outerId && type == o.type &&
                isAdult == o.isAdult && isFixed == o.isFixed &&
                ObjectsCompat.equals(accessSettings, o.accessSettings) &&
                ObjectsCompat.equals(access, o.access)
    }

    override fun init() {
        super.init()
        // Defaults are outerId -1, type 0, no access data and isFixed true.
        outerId = -1
        type = 0
        access = null
        accessSettings = null
        isFixed = true
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): BaseDiaryTopicModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeInt32(type)
        stream.writeInt32(mAdult)
        // A boolean presence flag goes before each nested model so unpack knows whether to read
        // one. Inside apply, this is the nested model, so pack(stream) packs access and not the
        // topic.
        access.apply {
            if (this == null) {
                stream.writeBool(false)
            } else {
                stream.writeBool(true)
                pack(stream)
            }
        }
        accessSettings.apply {
            if (this == null) {
                stream.writeBool(false)
            } else {
                stream.writeBool(true)
                pack(stream)
            }
        }
        stream.writeBool(isFixed)
        return this
    }

    override fun setAttributes(json: JSONObject): BaseDiaryTopicModel {
        super.setAttributes(json)

        try {
            // This can only turn isFixed on: a value above zero sets it, while 0 or a missing key
            // leaves the current value.
            if (json.has(Contract.IS_FIXED) && json.optInt(Contract.IS_FIXED, 0) > 0) {
                isFixed = true
            }
        } catch (e: JSONException) {
            // malformed attributes keep the current state
        }

        return this
    }

    override fun unpack(
        stream: AbstractSerializedData,
        readConstructor: Boolean,
        exception: Boolean
    ): BaseDiaryTopicModel {
        super.unpack(stream, readConstructor, exception)
        outerId = stream.readInt32(exception)
        type = stream.readInt32(exception)
        mAdult = stream.readInt32(exception)
        // Presence flags are read in pack's order, access first and then accessSettings. A false
        // flag leaves the field as it was.
        if (stream.readBool(exception)) {
            access = DiaryTopicAccessModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            accessSettings = DiaryAccessModel().unpack(stream, true, exception)
        }
        isFixed = stream.readBool(exception)
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
