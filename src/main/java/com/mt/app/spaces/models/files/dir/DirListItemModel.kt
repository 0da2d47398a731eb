/*
 * Models one directory row in a list, holding a name, an item count and an icon key, and exposes
 * them through DirModelForView. setAttributes lets access_settings.android_icon replace the icon,
 * display binds the model to a new DirListItemView, and getIconDrawable loads the matching bundled
 * image. It also holds the row's click listener.
 */
package com.mt.app.spaces.models.files.dir

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.files.dir.DirListItemView
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class DirListItemModel(json: JSONObject) : BaseModel(json),
        DirModelForView{

    object Contract: BaseModel.Contract() {
        const val NAME = "name"
        const val COUNT = "count"
        const val ICON = "icon"
    }

    @BaseModel.HTML
    @ModelField(json = Contract.NAME)
    private var mName: String? = null
    @ModelField(json = Contract.COUNT)
    private var countValue: Int = 0

    @ModelField(json = Contract.ICON)
    var icon: String? = null
        private set

    override var onClickListener : View.OnClickListener? = null

    /**
     * Defaults are an empty name and icon "all"; countValue keeps its initializer 0.
     */
    public override fun init() {
        super.init()
        mName = ""
        icon = "all"
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            if (json.has("access_settings")) {
                val accessSettings = json.getJSONObject("access_settings")
                // Runs after super.setAttributes, so a nested android_icon replaces the icon set
                // so far; a JSONException leaves icon unchanged and the method still returns this.
                if (accessSettings.has("android_icon")) {
                    icon = accessSettings.getString("android_icon")
                }
            }
        } catch (e: JSONException){
            val message = "DIR LIST ITEM MODEL $e"
        }
        return this
    }

    override val name: String
        get() = getHtml("mName").toString()

    override val count: Int
        get() = countValue

    /**
     * Always true, so this model always reports that its count should be shown.
     */
    override val needCount:Boolean = true

    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View? {
        val dirListItemView = DirListItemView(context)
        dirListItemView.setModel(this)
        return dirListItemView
    }

    @Throws(IOException::class)
    override fun getIconDrawable(): Drawable {
        // Unlike the inline model, no mutate or bounds are applied; icon "all" opens
        // dir/dir_all_small_2x.png, and a missing asset throws IOException.
        return SpacesApp.getInstance().assets.open("dir/dir_" + icon + "_small_2x.png").use { Drawable.createFromStream(it, null) }!!
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DirListItemModel>()
    }
}
