/*
 * Holds the editable state of a diary topic: header and subject HTML, flags, a creation time split
 * into year, month, day, hour and minute, access settings, channels, grouped tags, a poll and two
 * attachment lists. Fields are filled either from a server JSON object through setAttributes or
 * from a binary stream through unpack, and pack writes them back in the same order unpack reads
 * them. init gives the collection fields empty lists, and pack and unpack dereference those lists
 * with !!, so they must not be null when either runs. Each optional nested model is written as a
 * boolean presence flag followed by the model itself.
 */
package com.mt.app.spaces.models.diary

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.blogs.channels.ChannelForAddModel
import com.mt.app.spaces.models.diary.BaseDiaryTopicModel.DiaryAccessModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.polls.PollForEditModel
import com.mt.app.spaces.models.tags.TagModel
import org.json.JSONException
import org.json.JSONObject

class DiaryTopicForEditModel: BaseModel() {

    /**
     * JSON keys used by the ModelField annotations and by setAttributes; ID maps the "nid" key
     * onto outerId.
     */
    object Contract: BaseModel.Contract(){
        const val ID = "nid"
        const val TYPE = "type"
        const val HEADER = "header"
        const val SUBJECT = "subject"
        const val ADULT = "adult"
        const val ACCESS_SETTINGS = "accessSettings"
        const val COMMENT_ACCESS_SETTINGS = "commentAccessSettings"
        const val CHANNELS = "channels"
        const val TAGS = "tags"
        const val POLL = "poll"
        const val CHANNEL = "channel"
        const val FROM_COMM = "from_comm"
        const val CTIME_YEAR = "ctime_year"
        const val CTIME_MONTH = "ctime_month"
        const val CTIME_DAY = "ctime_day"
        const val CTIME_HOUR = "ctime_hour"
        const val CTIME_MINUTE = "ctime_minute"
        const val POSTPONED = "postponed"
        const val ATTACHES = "attaches"
    }

    companion object {
        /**
         * Parcelable creator built by PJModel.parcelableCreator, so parcelling presumably goes
         * through the same pack and unpack pair below.
         */
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DiaryTopicForEditModel>()
    }

    @ModelField(json = Contract.TYPE) var type = 0
    /**
     * Read through getHeader, which looks the field up by the string "mHeader", so that string has
     * to stay in step with the field name; the same holds for mSubject.
     */
    @ModelField(json = Contract.HEADER) @HTML private var mHeader: String? = null
    @ModelField(json = Contract.SUBJECT) @HTML private var mSubject: String? = null
    @ModelField(json = Contract.ADULT) var adult = false
    @ModelField(json = Contract.ID) override var outerId = 0
    @ModelField(json = Contract.ACCESS_SETTINGS) var accessSettings: DiaryAccessModel? = null
    @ModelField(json = Contract.COMMENT_ACCESS_SETTINGS) var commentAccessSettings: DiaryAccessModel? = null
    @ModelField(json = Contract.CHANNELS) var channels: ArrayList<ChannelForAddModel>? = null
    /**
     * No JSON key is given; setAttributes fills this from the "tags" key as a list of tag groups.
     */
    @ModelField var tags: ArrayList<ArrayList<TagModel>>? = null
    @ModelField(json = Contract.POLL) var poll: PollForEditModel? = null
    @ModelField(json = Contract.CHANNEL) var channel: ChannelForAddModel? = null
    /**
     * Filled by setAttributes from the "attaches" object, with tile widgets going here and all
     * other widgets going to otherAttaches.
     */
    @ModelField var tileAttaches: ArrayList<AttachModel>? = null
    @ModelField var otherAttaches: ArrayList<AttachModel>? = null
    @ModelField(json = Contract.FROM_COMM) var fromComm = false
    @ModelField(json = Contract.CTIME_YEAR) var ctimeYear = 0
    @ModelField(json = Contract.CTIME_MONTH) var ctimeMonth = 0
    @ModelField(json = Contract.CTIME_DAY) var ctimeDay = 0
    @ModelField(json = Contract.CTIME_HOUR) var ctimeHour = 0
    @ModelField(json = Contract.CTIME_MINUTE) var ctimeMinute = 0
    @ModelField(json = Contract.POSTPONED) var postponed = false

    fun getHeader(): CharSequence? = getHtml("mHeader")
    fun getSubject(): CharSequence? = getHtml("mSubject")

    /**
     * Gives every collection field a fresh empty list so the later add calls in unpack and
     * setAttributes have a target; type is not reset here.
     */
    override fun init() {
        super.init()
        mHeader = ""
        mSubject = ""
        adult = false
        accessSettings = null
        commentAccessSettings = null
        channels = ArrayList()
        tags = ArrayList()
        poll = null
        tileAttaches = ArrayList()
        otherAttaches = ArrayList()
        fromComm = false
        channel = null
        ctimeYear = 0
        ctimeMonth = 0
        ctimeDay = 0
        ctimeHour = 0
        ctimeMinute = 0
        postponed = false
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The write order must match unpack field for field, because the stream carries no keys;
     * channels, tags and attachments are written with constructor 0.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): DiaryTopicForEditModel {
        super.pack(stream, constructor)
        stream.writeInt32(type)
        stream.writeString(mHeader)
        stream.writeString(mSubject)
        stream.writeBool(adult)
        stream.writeBool(fromComm)
        stream.writeInt32(ctimeYear)
        stream.writeInt32(ctimeMonth)
        stream.writeInt32(ctimeDay)
        stream.writeInt32(ctimeHour)
        stream.writeInt32(ctimeMinute)
        stream.writeBool(postponed)
        // The boolean tells unpack whether a DiaryAccessModel follows; false means nothing more is
        // written for this field.
        if(accessSettings == null)
            stream.writeBool(false)
        else {
            stream.writeBool(true)
            accessSettings?.pack(stream)
        }
        if(commentAccessSettings == null)
            stream.writeBool(false)
        else {
            stream.writeBool(true)
            commentAccessSettings?.pack(stream)
        }
        // Throws a NullPointerException if channels is null; init is what normally guarantees a
        // list here.
        val channels = channels!!
        stream.writeInt32(channels.size)
        channels.forEach {
            it.pack(stream, 0)
        }
        val tags = tags!!
        // Tags are written as the group count, then each group's size and its tags, so [[a, b],
        // [c]] is written as 2, 2, a, b, 1, c.
        stream.writeInt32(tags.size)
        tags.forEach { arr ->
            stream.writeInt32(arr.size)
            arr.forEach {
                it.pack(stream, 0)
            }
        }
        if (poll == null)
            stream.writeBool(false)
        else{
            stream.writeBool(true)
            poll?.pack(stream)
        }
        if (channel == null)
            stream.writeBool(false)
        else {
            stream.writeBool(true)
            channel?.pack(stream)
        }
        // Each attachment list is written as its size followed by its items.
        val tileAttaches = tileAttaches!!
        stream.writeInt32(tileAttaches.size)
        tileAttaches.forEach {
            it.pack(stream, 0)
        }
        val otherAttaches = otherAttaches!!
        stream.writeInt32(otherAttaches.size)
        otherAttaches.forEach {
            it.pack(stream, 0)
        }
        return this
    }

    /**
     * Reads the values in pack's order and appends to the lists the instance already holds instead
     * of replacing them; the exception flag is passed to every read.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): DiaryTopicForEditModel {
        super.unpack(stream, readConstructor, exception)
        type = stream.readInt32(exception)
        mHeader = stream.readString(exception)
        mSubject = stream.readString(exception)
        adult = stream.readBool(exception)
        fromComm = stream.readBool(exception)
        ctimeYear = stream.readInt32(exception)
        ctimeMonth = stream.readInt32(exception)
        ctimeDay = stream.readInt32(exception)
        ctimeHour = stream.readInt32(exception)
        ctimeMinute = stream.readInt32(exception)
        postponed = stream.readBool(exception)
        if(stream.readBool(exception))
            // Set only when the presence flag is true; otherwise the field keeps its current
            // value.
            accessSettings = DiaryAccessModel().unpack(stream, true, exception)
        if(stream.readBool(exception))
            commentAccessSettings = DiaryAccessModel().unpack(stream, true, exception)
        val count = stream.readInt32(exception)
        (0 until count).forEach { _ ->
            channels!!.add(ChannelForAddModel().unpack(stream, true, exception))
        }
        // Rebuilds the nested tag groups from the group count and the per-group sizes written by
        // pack.
        val countTags = stream.readInt32(exception)
        (0 until countTags).forEach { _ ->
            val groupTagCount = stream.readInt32(exception)
            val tags = arrayListOf<TagModel>()
            (0 until groupTagCount).forEach { _ ->
                tags.add(TagModel().unpack(stream, true, exception))
            }
            this.tags!!.add(tags)
        }
        if (stream.readBool(exception)){
            this.poll = PollForEditModel().unpack(stream, true, exception)
        }
        if(stream.readBool(exception))
            this.channel = ChannelForAddModel().unpack(stream, true, exception)
        val countAttaches = stream.readInt32(exception)
        (0 until countAttaches).forEach { _ ->
            val model = AttachModel.factUnpack(stream, exception)
            if(model != null)
                tileAttaches!!.add(model)
        }
        val otherCountAttaches = stream.readInt32(exception)
        (0 until otherCountAttaches).forEach { _ ->
            val model = AttachModel.factUnpack(stream, exception)
            if(model != null)
                otherAttaches!!.add(model)
        }
        return this
    }

    /**
     * The three flags can only be switched on here: a value above 0 sets them true, while a
     * missing key or 0 leaves the current value, so "adult": 1 gives true and "adult": 0 keeps
     * false.
     */
    override fun setAttributes(json: JSONObject): DiaryTopicForEditModel {
        super.setAttributes(json)
        try {
            if (json.has(Contract.ADULT)
                    && json.optInt(Contract.ADULT, 0) > 0)
                adult = true
            if (json.has(Contract.FROM_COMM)
                    && json.optInt(Contract.FROM_COMM, 0) > 0)
                fromComm = true
            if (json.has(Contract.POSTPONED)
                    && json.optInt(Contract.POSTPONED, 0) > 0)
                postponed = true
            // getJSONArray throws if "tags" is missing or is not an array, which ends parsing
            // before the attachments are read.
            val tagsOfTopic = json.getJSONArray(Contract.TAGS)
            tagsOfTopic.let { tagsGroups ->
                (0 until tagsGroups.length()).forEach { i ->
                    tagsGroups.getJSONArray(i).let { tagsJson ->
                        val tags = arrayListOf<TagModel>()
                        (0 until tagsJson.length()).forEach { j ->
                            val tagModel = TagModel()
                            // Each inner element must be a JSON object, otherwise getJSONObject
                            // throws and parsing stops.
                            tagsJson.getJSONObject(j).let { tagJson ->
                                tagModel.setAttributes(tagJson)
                                tags.add(tagModel)
                            }
                        }
                        // The safe call skips the group without any error if tags is null.
                        this.tags?.add(tags)
                    }
                }
            }
            // Tile entries come from "tiles_attaches_widgets" and other entries from
            // "attaches_widgets"; every entry's "widget" object is converted, and any entry that
            // converts to null is skipped.
            if (json.has(Contract.ATTACHES)){
                json.getJSONObject(Contract.ATTACHES).optJSONArray("tiles_attaches_widgets").let { arr ->
                    arr?.let { tileArr ->
                        (0 until tileArr.length()).forEach { t ->
                            Toolkit.getAttachment(tileArr.getJSONObject(t).getJSONObject("widget"))?.let {
                                this.tileAttaches?.add(it)
                            }
                        }
                    }
                }
                // Unlike the tile list, these widgets are converted with getAttachmentFromMail.
                json.getJSONObject(Contract.ATTACHES).optJSONArray("attaches_widgets").let { arr ->
                    arr?.let { attachesArr ->
                        (0 until attachesArr.length()).forEach { k ->
                            Toolkit.getAttachmentFromMail(attachesArr.getJSONObject(k).getJSONObject("widget"))?.let {
                                this.otherAttaches?.add(it)
                            }
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            // Parsing stops at the first JSONException, fields set before it keep their values,
            // and the model is still returned.
            val message = "DIARY TOPIC FOR EDIT MODEL ERROR $e"
        }
        return this
    }
}
