/*
 * Holds text split into a list of pages together with the current page number. It can be reset,
 * filled from one whole text and written to or read from a stream as a page count followed by the
 * pages and the current page.
 */
package com.mt.app.spaces.models.text

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class PagedTextModel : BaseModel() {

    @ModelField(json = Contract.PAGES)
    var pages: ArrayList<String>? = ArrayList()


    @ModelField(json = Contract.CURRENT_PAGE)
    var currentPage: Int = 0

    /**
     * Appends the text as one more page and moves back to page 1, so earlier pages are kept.
     */
    fun fillWithText(text: String) {
        pages!!.add(text)
        currentPage = 1
    }

    override fun init() {
        super.init()

        pages = ArrayList()
        currentPage = 1
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): PagedTextModel {
        super.pack(stream, constructor)

        // The count is written before the strings so unpack knows how many to read.
        stream.writeInt32(pages!!.size)
        pages!!.forEach {
            stream.writeString(it)
        }
        stream.writeInt32(currentPage)

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): PagedTextModel {
        super.unpack(stream, readConstructor, exception)

        val pagesCnt = stream.readInt32(exception)
        // The pages read are appended to the list already held, and a count of zero or less reads
        // no strings.
        repeat(pagesCnt) {
            pages!!.add(stream.readString(exception))
        }
        currentPage = stream.readInt32(exception)

        return this
    }


    companion object {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<PagedTextModel>()
    }

    object Contract : BaseModel.Contract() {
        const val PAGES = "pages"
        const val CURRENT_PAGE = "currentPage"
    }
}
