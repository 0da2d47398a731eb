/*
 * Placeholder model that instanceByJSON returns when a widget type maps to a null class; its view
 * is an empty LinearLayout set to GONE, so it takes up no space in a list.
 */
package com.mt.app.spaces.models.base

import android.content.Context
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout

class DummyViewModel : BaseModel() {

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    public override fun display(context: Context): View {
        val layout = LinearLayout(context)
        layout.setVisibility(View.GONE)

        return layout
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
