/*
 * Holds bookmark actions for a user, with add, delete and edit links and a flag for the user's own
 * bookmark, and turns one of those links into a button.
 */
package com.mt.app.spaces.models.bookmarks

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.R
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.base.ButtonView

class BookmarkUserModel : BaseModel() {

    @ModelField(json = Contract.ADD_LINK)
    var addLink: LinkModel? = null

    @ModelField(json = Contract.DELETE_LINK)
    var deleteLink: LinkModel? = null

    @ModelField(json = Contract.EDIT_LINK)
    var editLink: LinkModel? = null

    @ModelField(json = Contract.MY_BOOKMARK)
    var myBookmark: Boolean = false

    override fun clone(): Any = super.clone()

    /**
     * Picks the edit link first and the add link only when there is no edit link, tinting the
     * result when it is a ButtonView; with both null it returns an empty View. So a model with
     * both links shows only the edit button, in green_to_black.
     */
    override fun display(context: Context): View {
        editLink?.let { link ->
            val view = link.display(context)
            (view as? ButtonView)?.setTextColor(R.color.green_to_black)

            return view
        }

        addLink?.let { link ->
            val view = link.display(context)
            (view as? ButtonView)?.setTextColor(R.color.button_view_gray)

            return view
        }

        return View(context)
    }

    object Contract : BaseModel.Contract() {
        const val ADD_LINK    = "add_link"
        const val DELETE_LINK = "delete_link"
        const val EDIT_LINK   = "edit_link"
        const val MY_BOOKMARK = "my_bookmark"
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.Companion.parcelableCreator<BookmarkUserModel>()
    }

}
