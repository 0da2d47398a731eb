/*
 * Holds one random recommendation: a link, an optional photo, a name, an icon key and a social
 * network name, each field tied to a JSON key through @ModelField. The socialIcon property derives
 * a drawable from the icon key on demand. display turns the model into a RandomRecommendationView.
 * CREATOR lets the model travel as a Parcelable.
 */
package com.mt.app.spaces.models.user.friend

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.user.friend.RandomRecommendationView

class RandomRecommendationModel: BaseModel()
{
    @ModelField(json = "url")
    var url: String = ""

    @ModelField(json = "photo")
    var avatar: PreviewPictureModel? = null

    @ModelField(json = "name")
    var name: String = ""

    @ModelField(json = "icon")
    var icon: String = ""

    @ModelField(json = "socialNetworkName")
    var socialNetworkName: String = ""

    /**
     * Computed anew from icon on every read and never stored, so it follows later changes to icon
     * and can be null.
     */
    val socialIcon: Drawable?
        get() = SpacDrawableUtils.standardIcon(icon)

    override fun clone(): Any = super.clone()

    /**
     * Each call builds a fresh view and hands it this model; views are not reused.
     */
    override fun display(context: Context): View
    {
        val view = RandomRecommendationView(context)
        view.setModel(this)
        return view
    }

    /**
     * Repeats the JSON keys used in the annotations above; note that AVATAR is the key "photo",
     * not "avatar".
     */
    object Contract: BaseModel.Contract()
    {
        const val URL = "url"
        const val AVATAR = "photo"
        const val NAME = "name"
        const val ICON = "icon"
        const val SOCIAL_NETWORK_NAME = "socialNetworkName"
    }

    companion object
    {
        // @JvmField exposes CREATOR as a static Java field, which is where Android looks for a
        // Parcelable creator.
        @JvmField val CREATOR = PJModel.parcelableCreator<RandomRecommendationModel>()
    }
}
