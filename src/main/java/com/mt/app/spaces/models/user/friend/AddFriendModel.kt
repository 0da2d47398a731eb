/*
 * Describes the state of an add-friend screen: a mode number, the friend's name and contact, four
 * relationship flags, an error text and up to three optional links for adding, deleting or
 * revoking. Data comes in from JSON through setAttributes, passes through an
 * AbstractSerializedData stream through pack and unpack, and is shown by display as an
 * AddFriendView. A caller may first register a container and layout params with
 * specialChoiceContainer. display forwards them to the view only if both are still available. The
 * container is held weakly, so it is lost once nothing else references it.
 */
package com.mt.app.spaces.models.user.friend

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.user.friend.AddFriendView
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class AddFriendModel: BaseModel() {

    @ModelField(Contract.MODE)
    var mode: Int = 4
    @ModelField(Contract.FRIEND_NAME)
    var friendName: String = ""
    @ModelField(Contract.CONTACT)
    var contact: String = ""
    @ModelField(Contract.IS_SYNC_CONTACT)
    var isSyncContact: Boolean = false
    @ModelField(Contract.ALREADY_FRIENDS)
    var alreadyFriends: Boolean = false
    @ModelField(Contract.PENDING_EXISTS)
    var pendingExists: Boolean = false
    @ModelField(Contract.IN_PENDINGS)
    var inPendings: Boolean = false
    @ModelField(Contract.ERROR)
    var error: String = ""
    @ModelField(Contract.ADD_LINK)
    var addLink: LinkModel? = null
    @ModelField(Contract.DELETE_LINK)
    var deleteLink: LinkModel? = null
    @ModelField(Contract.REVOKE_LINK)
    var revokeLink: LinkModel? = null

    /**
     * A weak reference, so the model does not keep the view group from being garbage collected. It
     * starts empty, so display skips forwarding until specialChoiceContainer is called.
     */
    private var specialChoiceContainer: WeakReference<ViewGroup> = WeakReference(null);
    private var specialChoiceParams: ViewGroup.LayoutParams? = null;

    /**
     * Restores the declared defaults. The registered container and its params are not cleared
     * here.
     */
    override fun init() {
        super.init();
        this.mode = 4;
        this.friendName = "";
        this.contact = "";
        this.isSyncContact = false;
        this.alreadyFriends = false;
        this.pendingExists = false;
        this.inPendings = false;
        this.error = "";
        this.addLink = null;
        this.deleteLink = null;
        this.revokeLink = null;
    }

    override fun setAttributes(json: JSONObject): AddFriendModel {
        super.setAttributes(json);
        try {
            // Each flag can only be switched on here. A key that is present with an integer above
            // zero sets it to true. A missing key, zero, or a value optInt cannot read as a number
            // leaves the flag at its prior value rather than forcing false.
            if (json.has(Contract.IS_SYNC_CONTACT) && json.optInt(Contract.IS_SYNC_CONTACT, 0) > 0)
                this.isSyncContact = true;
            if (json.has(Contract.ALREADY_FRIENDS) && json.optInt(Contract.ALREADY_FRIENDS, 0) > 0)
                this.alreadyFriends = true;
            if (json.has(Contract.PENDING_EXISTS) && json.optInt(Contract.PENDING_EXISTS, 0) > 0)
                this.pendingExists = true;
            if (json.has(Contract.IN_PENDINGS) && json.optInt(Contract.IN_PENDINGS, 0) > 0)
                this.inPendings = true;
        } catch (e: JSONException) {
            // malformed flags are ignored
        }
        return this;
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): AddFriendModel {
        super.pack(stream, constructor);
        stream.writeInt32(this.mode);
        stream.writeString(this.friendName);
        stream.writeString(this.contact);
        stream.writeBool(this.isSyncContact);
        stream.writeBool(this.alreadyFriends);
        stream.writeBool(this.pendingExists);
        stream.writeBool(this.inPendings);
        stream.writeString(this.error);
        // Each nullable link is preceded by a presence boolean. For example, with only deleteLink
        // set, the stream gets false, then true plus its data, then false. unpack relies on this
        // marker to know whether link data follows.
        val addLink = this.addLink;
        if (addLink == null)
            stream.writeBool(false);
        else {
            stream.writeBool(true);
            addLink.pack(stream);
        }
        val deleteLink = this.deleteLink;
        if (deleteLink == null)
            stream.writeBool(false);
        else {
            stream.writeBool(true);
            deleteLink.pack(stream);
        }
        val revokeLink = this.revokeLink;
        if (revokeLink == null)
            stream.writeBool(false);
        else {
            stream.writeBool(true);
            revokeLink.pack(stream);
        }
        return this;
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AddFriendModel {
        super.unpack(stream, readConstructor, exception);
        // Reads in exactly the order pack writes; any mismatch shifts every later field.
        this.mode = stream.readInt32(exception);
        this.friendName = stream.readString( exception );
        this.contact = stream.readString( exception );
        this.isSyncContact = stream.readBool(exception);
        this.alreadyFriends = stream.readBool(exception);
        this.pendingExists = stream.readBool(exception);
        this.inPendings = stream.readBool(exception);
        this.error = stream.readString( exception );
        // A false marker leaves the existing link untouched instead of setting it to null.
        if (stream.readBool(exception))
            this.addLink = LinkModel().unpack(stream, true, exception);
        if (stream.readBool(exception))
            this.deleteLink = LinkModel().unpack(stream, true, exception);
        if (stream.readBool(exception))
            this.revokeLink = LinkModel().unpack(stream, true, exception);
        return this;
    }

    override fun display(context: Context): View {
        return AddFriendView(context).apply {
            // Both the params and a live container are needed. If either is missing, the view gets
            // no special-choice container.
            this@AddFriendModel.specialChoiceParams?.let { params ->
                this@AddFriendModel.specialChoiceContainer.get()?.let { container ->
                    this.specialChoiceContainer(container, params);
                }
            }
            this.setModel(this@AddFriendModel);
        }
    }

    fun specialChoiceContainer(viewGroup: ViewGroup, params: ViewGroup.LayoutParams) {
        this.specialChoiceContainer = WeakReference(viewGroup);
        this.specialChoiceParams = params;
    }

    object Contract : BaseModel.Contract() {
        const val MODE = "mode"
        /**
         * The friend name is read from the key user_name.
         */
        const val FRIEND_NAME = "user_name"
        const val CONTACT = "contact"
        const val IS_SYNC_CONTACT = "is_sync_contact"
        const val ALREADY_FRIENDS = "already_friends"
        const val PENDING_EXISTS = "pending_exists"
        const val IN_PENDINGS = "in_pendings"
        const val ERROR = "error"
        const val ADD_LINK = "add_link"
        const val DELETE_LINK = "delete_link"
        const val REVOKE_LINK = "revoke_link"
    }

    @Suppress("unused")
    companion object {

        @JvmField
        val CREATOR = PJModel.parcelableCreator<AddFriendModel>();

    }
}
