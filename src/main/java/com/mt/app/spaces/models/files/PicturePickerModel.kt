/*
 * Holds a parameter name, a preview picture model, an id, edit URLs, and area and rotation
 * strings. Each is tied by @ModelField to a key string, with a public clone and a Parcelable
 * CREATOR like the other models.
 */
package com.mt.app.spaces.models.files

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class PicturePickerModel : BaseModel() {


    @ModelField(json = Contract.NAME)
    var name: String = ""

    @ModelField(json = Contract.WIDGET)
    var widget: PreviewPictureModel? = null

    /**
     * This id is read from the literal key "nid" rather than from a Contract constant. It starts
     * at -1 rather than a real id.
     */
    @ModelField(json = "nid")
    override var outerId: Int = -1

    @ModelField(json = Contract.EDIT_URL)
    var editURL: String = ""

    @ModelField(json = Contract.AREA_EDIT_URL)
    var areaEditURL: String = ""

    @ModelField(json = Contract.AREA_EDIT_URL_2X)
    var areaEditURL2x: String = ""

    @ModelField(json = Contract.PICTURE_AREA)
    var pictureArea: String = ""

    @ModelField(json = Contract.PICTURE_ROTATE)
    var pictureRotate: String = ""

    public override fun clone(): Any = super.clone()

    object Contract : BaseModel.Contract() {
        const val NAME = "paramName"
        const val WIDGET = "pictureWidget"
        const val ID = "pictureId"
        const val EDIT_URL = "editURL"
        const val AREA_EDIT_URL = "areaEditURL"
        const val AREA_EDIT_URL_2X = "areaEditURL_2x"
        const val PICTURE_AREA = "pictureArea"
        const val PICTURE_ROTATE = "pictureRotate"
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
