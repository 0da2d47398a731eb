/*
 * Shows a server-given link as a button that, when the link is enabled, opens ContactsActivity
 * with the stored user name and the "standard_back" flag. With no link, a placeholder view from
 * DummyViewModel is returned instead and isDisabled reads false.
 */
package com.mt.app.spaces.models.mail

import android.content.Context
import android.content.Intent
import android.view.View

import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.DummyViewModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.base.ButtonView

class SendLinkModel : BaseModel() {

    @ModelField(Contract.USER_NAME)
    var userName: String = ""

    @ModelField(Contract.LINK)
    private var linkModel: LinkModel? = null

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * False both when the link is enabled and when there is no link at all.
     */
    val isDisabled: Boolean
        get() = linkModel?.isDisabled == true

    override fun display(context: Context): View {
        return linkModel?.let { linkModel ->
            val view = linkModel.display(context)
            if (view is ButtonView) {
                // A disabled link keeps whatever click behaviour its own view has; only enabled
                // buttons get the contacts handler.
                if (!linkModel.isDisabled) {
                    view.setOnClickListener { v ->
                        val i = Intent(context, ContactsActivity::class.java)
                        i.putExtra("standard_back", true)
                        i.putExtra("name", userName)
                        v.context.startActivity(i)
                    }
                }
            }
            view
        } ?: DummyViewModel().display(context)
    }

    object Contract : BaseModel.Contract() {
        const val USER_NAME = "user_name"
        const val LINK = "link"
    }

    companion object {
        @JvmField
        val CREATOR = PJModel.parcelableCreator<SendLinkModel>()
    }
}
