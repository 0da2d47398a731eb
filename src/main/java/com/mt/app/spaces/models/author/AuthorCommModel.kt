/*
 * Community author filled from the name and url keys; display hands the model to a new
 * AuthorCommView on each call. name starts as, and resets to, an empty string, so it is never
 * null, while url may be.
 */
package com.mt.app.spaces.models.author

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.author.AuthorCommView

/**
 * A community as the author of a record: its name and link.
 */
class AuthorCommModel : AuthorModel() {
    object Contract : com.mt.app.spaces.models.base.BaseModel.Contract() {
        const val NAME = "name"
        const val URL = "url"
    }

    @ModelField(json = Contract.NAME)
    var name: String = ""

    @ModelField(json = Contract.URL)
    var url: String? = null

    /**
     * Runs after AuthorModel's reset of the prefix and the addition.
     */
    override fun init() {
        super.init()
        name = ""
        url = null
    }

    override fun display(context: Context): View {
        val view = AuthorCommView(context)
        view.setModel(this)
        return view
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AuthorCommModel>()
    }
}
