/*
 * Filled from expand_text, collapse_text and list. The list field's generic type makes the JSON
 * fill turn each object of list into a CommentModel. equals compares all three fields, with
 * ArrayList comparing the replies one by one.
 */
package com.mt.app.spaces.models.comments

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

/**
 * The replies under a comment: the texts of the button that shows and hides them, and the replies
 * that came with the comment.
 */
class SubCommentsModel : BaseModel() {
    object Contract : BaseModel.Contract() {
        const val EXPAND_TEXT = "expand_text"
        const val COLLAPSE_TEXT = "collapse_text"
        const val LIST = "list"
    }

    @ModelField(json = Contract.EXPAND_TEXT)
    var expandText: String? = null

    @ModelField(json = Contract.COLLAPSE_TEXT)
    var collapseText: String? = null

    @ModelField(json = Contract.LIST)
    var list: ArrayList<CommentModel>? = null

    override fun init() {
        super.init()
        expandText = null
        collapseText = null
        // An empty list rather than null, so a reset model has no replies but can still be
        // iterated.
        list = ArrayList()
    }

    override fun equals(other: Any?): Boolean {
        return other is SubCommentsModel && expandText == other.expandText &&
            collapseText == other.collapseText && list == other.list
    }

    override fun hashCode(): Int {
        // Uses only expandText, which equals also checks, so equal models always share a hash;
        // models that differ only in their lists collide.
        return (expandText ?: "").hashCode()
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<SubCommentsModel>()
    }
}
