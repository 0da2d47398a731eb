/*
 * Models an inline directory entry holding a name, a link URL and an icon key, plus an iconSize
 * that callers set for display. setAttributes lets an access_settings.android_icon value replace
 * the icon, display wraps the model in a new DirInlineView, and getIconDrawable turns the icon key
 * into a bundled asset image, sized to iconSize when that is positive.
 */
package com.mt.app.spaces.models.files.dir

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.files.dir.DirInlineView
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class DirInlineModel : BaseModel {

    object Contract: BaseModel.Contract() {
        const val NAME = "name"
        const val URL = "url"
        const val ICON = "icon"
    }

    @BaseModel.HTML
    @ModelField(json = Contract.NAME)
    private var mName: String? = null
    @ModelField(json = Contract.URL)
    private var url: String? = null
    @ModelField(json = Contract.ICON)
    var icon: String? = null
        private set

    var iconSize: Int = 0

    constructor() : super()

    public constructor(attributes: JSONObject) : super(attributes)

    /**
     * Defaults are empty name and URL and icon "all", so with no other icon value getIconDrawable
     * opens dir/dir_all_small_2x.png.
     */
    override fun init() {
        super.init()
        mName = ""
        url = ""
        icon = "all"
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            if (json.has("access_settings")) {
                val accessSettings = json.getJSONObject("access_settings")
                // Runs after super.setAttributes, so a nested android_icon replaces whatever icon
                // held by then; on a JSONException, such as access_settings not being an object,
                // icon keeps its earlier value and this is still returned.
                if (accessSettings.has("android_icon")) {
                    icon = accessSettings.getString("android_icon")
                }
            }
        } catch (e: JSONException){
            val message = "DIR INLINE MODEL $e"
        }
        return this
    }

    val name: String
        get() = getHtml("mName").toString()

    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View? {
        val dirInlineView = DirInlineView(context)
        dirInlineView.setModel(this)
        return dirInlineView
    }

    @Throws(IOException::class)
    fun getIconDrawable(): Drawable {
        // mutate() detaches this drawable's state from any shared constant state before setBounds
        // changes it; an asset that cannot be opened throws IOException.
        val d = SpacesApp.getInstance().assets.open("dir/dir_" + icon +
                "_small_2x.png").use { Drawable.createFromStream(it, null) }!!.mutate()
        // With iconSize 0 or negative the bounds are left as decoded; iconSize 16 sets a square of
        // 16 dp converted to pixels on each side.
        if (iconSize > 0) {
            d.setBounds(0, 0, Toolkit.dpToPx(iconSize), Toolkit.dpToPx(iconSize))
        }
        return d
    }

    fun getURL(): String?{
        return url
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DirInlineModel>()
    }
}
