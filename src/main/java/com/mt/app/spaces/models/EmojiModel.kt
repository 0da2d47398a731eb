/*
 * Holds the size, symbol, hex string and two image sources of one emoji, each tagged with a
 * Contract key. It has no display method of its own and gets its Parcelable creator from PJModel.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class EmojiModel : BaseModel() {

    /**
     * Declared public so callers can copy an emoji; the copy itself comes from super.clone().
     */
    public override fun clone(): Any {
        return super.clone()
    }

    internal object Contract : BaseModel.Contract() {
        const val WIDTH = "width"
        const val HEIGHT = "height"
        const val SYMBOL = "symbol"
        const val HEX = "hex"
        const val SRC = "src"
        const val SRC_2X = "src_2x"
        const val ID = "nid"
    }

    @ModelField(json = Contract.WIDTH)
    var width: Int = 0

    @ModelField(json = Contract.HEIGHT)
    var height: Int = 0

    @ModelField(json = Contract.SYMBOL)
    var symbol = ""

    @ModelField(json = Contract.HEX)
    var hex = ""

    @ModelField(json = Contract.SRC)
    var src = ""

    @ModelField(json = Contract.SRC_2X)
    var src2x = ""

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

    }

}
