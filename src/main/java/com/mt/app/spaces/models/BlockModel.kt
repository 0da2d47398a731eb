/*
 * Holds the data of one block and turns itself into a BlockView through display. Each property is
 * tagged with a key from Contract. The nested widget is typed as BaseModel, so any model kind can
 * sit there, while rightLinks holds only LinkModel entries.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.BlockView

class BlockModel : BaseModel() {

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Each call builds a new BlockView and binds it to this model through setModel, so views are
     * not reused between calls.
     */
    override fun display(context: Context): View {
        val view = BlockView(context)
        view.setModel(this)
        return view
    }

    internal object Contract : BaseModel.Contract() {
        const val TITLE: String = "title"
        const val MORE_TITLE: String = "more_title"
        const val URL: String = "url"
        const val RIGHT_LINKS: String = "right_links"
        const val COUNT: String = "count"
        const val CLOSE_LINK: String = "close_link"
        const val WIDGET: String = "content_widget"
    }

    @ModelField(json = Contract.CLOSE_LINK)
    var closeLink: LinkModel? = null

    @ModelField(json = Contract.COUNT)
    var count = 0

    @ModelField(json = Contract.WIDGET)
    var widget: BaseModel? = null

    @ModelField(json = Contract.TITLE)
    var title = ""

    @ModelField(json = Contract.MORE_TITLE)
    var moreTitle = ""

    @ModelField(json = Contract.URL)
    var url = ""

    @ModelField(json = Contract.RIGHT_LINKS)
    var rightLinks = ArrayList<LinkModel>()

    companion object {

        // @JvmField exposes the creator as a static CREATOR field, the name Android's Parcelable
        // mechanism looks up on the class.
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

    }

}
