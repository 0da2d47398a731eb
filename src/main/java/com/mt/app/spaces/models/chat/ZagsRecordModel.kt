/*
 * Holds one record that pairs two users, each a UserListItemModel, with a registration date kept
 * both as a number and as text, plus three flags. Data comes in from JSON through the annotated
 * fields and setAttributes, or from a binary stream through unpack, and goes out through pack.
 * Each nested user is written behind a presence boolean so an absent one can be skipped. equals,
 * compareTo and areContentsTheSame serve list handling: equality uses only regDate, ordering puts
 * the larger regDate first, and content comparison checks the text date, both users and the flags.
 */
package com.mt.app.spaces.models.chat

import android.content.Context
import android.os.Parcelable
import android.view.View

import androidx.core.util.ObjectsCompat

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.user.UserListItemModel
import com.mt.app.spaces.views.chat.ZagsRecordView

import org.json.JSONException
import org.json.JSONObject

class ZagsRecordModel : BaseModel() {

    @ModelField(json = ZagsRecordModel.Contract.REG_DATE)
    var regDate: Int = 0

    @ModelField(json = ZagsRecordModel.Contract.REG_DATE_STRING)
    var regDateStr: String? = null

    @ModelField(json = ZagsRecordModel.Contract.HE)
    var heWidget: UserListItemModel? = null

    @ModelField(json = ZagsRecordModel.Contract.SHE)
    var sheWidget: UserListItemModel? = null

    @ModelField(json = ZagsRecordModel.Contract.MARRIED)
    var married: Boolean = false

    @ModelField(json = ZagsRecordModel.Contract.NEED_SUGGESTION)
    var needSuggestion: Boolean = false

    @ModelField(json = ZagsRecordModel.Contract.SUGGESTION_TO_YOUR_PROPOSAL)
    var suggestionToYourProposal: Boolean = false

    /**
     * Returns true only when the base comparison passes and then the text date, both users
     * (through their equals) and all three flags match. The numeric regDate is not compared here.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        if (o !is ZagsRecordModel) {
            return false
        }

        if (super.areContentsTheSame(o)) {
            return ObjectsCompat.equals(this.regDateStr, o.regDateStr)
                    && ObjectsCompat.equals(this.heWidget, o.heWidget)
                    && ObjectsCompat.equals(this.sheWidget, o.sheWidget)
                    && this.married == o.married
                    && this.needSuggestion == o.needSuggestion
                    && this.suggestionToYourProposal == o.suggestionToYourProposal
        }
        return false
    }

    public override fun init() {
        super.init()
        this.regDateStr = ""
        this.regDate = 0
        // A null user has no entry; pack writes a false presence flag for it instead of a nested
        // model.
        this.heWidget = null
        this.sheWidget = null
    }

    // Flags come as integers; any positive value turns the flag on.
    override fun setAttributes(json: JSONObject): BaseModel {
        // The base class fills the annotated fields first. Flags here are only ever set and never
        // cleared, so "married": 0 leaves married as it was.
        super.setAttributes(json)
        try {
            if (json.has(ZagsRecordModel.Contract.MARRIED) && json.optInt(ZagsRecordModel.Contract.MARRIED, 0) > 0) {
                this.married = true
            }

            if (json.has(ZagsRecordModel.Contract.NEED_SUGGESTION) && json.optInt(ZagsRecordModel.Contract.NEED_SUGGESTION, 0) > 0) {
                this.needSuggestion = true
            }

            if (json.has(ZagsRecordModel.Contract.SUGGESTION_TO_YOUR_PROPOSAL) && json.optInt(ZagsRecordModel.Contract.SUGGESTION_TO_YOUR_PROPOSAL, 0) > 0) {
                this.suggestionToYourProposal = true
            }
        } catch (e: JSONException) {
            val error = "ZAGS RECORD MODEL ERROR $e"
        }

        return this
    }

    /**
     * Each call builds a new ZagsRecordView and binds this model to it.
     */
    override fun display(context: Context): View {
        val view = ZagsRecordView(context)
        view.setModel(this)
        return view
    }

    public override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ZagsRecordModel {
        // Order mirrors pack: text date, numeric date, each user behind a presence boolean, then
        // the three flags.
        super.unpack(stream, readConstructor, exception)
        regDateStr = stream.readString(exception)
        regDate = stream.readInt32(exception)

        // A true flag means a nested UserListItemModel follows and is read with its constructor.
        // On false the field is left as it was.
        if (stream.readBool(exception)) {
            heWidget = UserListItemModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            sheWidget = UserListItemModel().unpack(stream, true, exception)
        }

        married = stream.readBool(exception)
        needSuggestion = stream.readBool(exception)
        suggestionToYourProposal = stream.readBool(exception)
        return this
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): ZagsRecordModel {
        // Each user is preceded by a boolean so unpack knows whether a nested model follows; the
        // write order must stay in step with unpack.
        super.pack(stream, constructor)
        stream.writeString(regDateStr)
        stream.writeInt32(regDate)
        if (heWidget == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            heWidget!!.pack(stream)
        }
        if (sheWidget == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            sheWidget!!.pack(stream)
        }

        stream.writeBool(married)
        stream.writeBool(needSuggestion)
        stream.writeBool(suggestionToYourProposal)
        return this
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    // Newest records first; records without a date compare as equal.
    override fun compareTo(another: SortedModel): Int {
        // Other model types return 0, so they get no fixed place relative to these records.
        if (another !is ZagsRecordModel) {
            return 0
        }

        // Swapping the operands gives descending order. With this.regDate 200 and another.regDate
        // 100, 100.compareTo(200) is negative, so this record sorts first.
        if (this.regDate != 0 && another.regDate != 0) {
            return another.regDate.compareTo(this.regDate)
        }

        return 0
    }

    /**
     * JSON keys for the annotated fields and for the flags read in setAttributes.
     */
    object Contract : BaseModel.Contract() {
        const val REG_DATE = "ctime"
        const val REG_DATE_STRING = "reg_date"
        const val HE = "he"
        const val SHE = "she"
        const val MARRIED = "married"
        const val NEED_SUGGESTION = "you_sug"
        const val SUGGESTION_TO_YOUR_PROPOSAL = "sug_to_you"
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ZagsRecordModel) {
            return false
        }
        // Equality rests on regDate alone, so two different couples with the same regDate are
        // equal; areContentsTheSame covers the remaining fields.
        return ObjectsCompat.equals(other.regDate, this.regDate)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
