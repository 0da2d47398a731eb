/*
 * Builds an ordered list of request parameters in which a key may repeat, and notes when any entry
 * carries a file. Every instance starts with an "Android"=1 entry, so copying through add or the
 * parcel constructor skips that key to avoid a second one. Values are stored as strings, booleans
 * become "1" or "0", and an iterable expands into one entry per non-null element. The parcel form
 * keeps only keys and string values, with a placeholder for file entries, and Collector turns a
 * tree of form views into such params.
 */
package com.mt.app.spaces.classes.api

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.view.ViewGroup
import com.mt.app.spaces.views.CitySelectorView
import com.mt.app.spaces.views.acl.ACLSettingsView
import com.mt.app.spaces.views.base.DatePicker
import com.mt.app.spaces.views.base.DropDownView
import com.mt.app.spaces.views.base.RadioGroupView
import com.mt.app.spaces.views.base.SwitcherRadioGroupView
import com.mt.app.spaces.views.base.TextInputView
import java.io.File
import org.json.JSONObject

class ApiParams : Parcelable {
    constructor () {
        put("Android", 1)
    }

    /**
     * Reads the count, then key and value pairs, in the order writeToParcel wrote them. this() has
     * already added "Android", so the parcelled copy is dropped. File entries come back as the
     * plain placeholder string, so hasFile() is false on the rebuilt object.
     */
    private constructor (parcel: Parcel) : this() {
        val count = parcel.readInt()

        for (index in 0 until count) {
            val key = parcel.readString()!!
            val value = parcel.readString()!!
            if (key == "Android")
                continue
            put(key, value)
        }
    }

    constructor (from: ApiParams) : this() {
        add(from)
    }

    val list = ArrayList<Param>()

    /**
     * A Uri is kept as a file entry only when fileName is given; otherwise it falls through to
     * toString() like any other value. For a File, value stays null.
     */
    class Param(val key: String, value: Any, fileName: String? = null) {
        var file: File? = null
        var fileUri: Uri? = null
        var fileName: String? = null
        var value: String? = null

        init {
            if (value is File) {
                file = value
            } else if (value is Uri && fileName != null) {
                fileUri = value
                this.fileName = fileName
            } else if (value is Boolean) {
                // Booleans are sent as 1 / 0
                this.value = if (value) "1" else "0"
            } else {
                this.value = value.toString()
            }
        }


        val isFile: Boolean
            get() = file != null

        val isFileUri: Boolean
            get() = fileUri != null
    }

    /**
     * Set only by put when a File or Uri arrives; remove and set never clear it, so it stays true
     * after the file entry is removed.
     */
    private var mHasFile = false

    fun hasFile(): Boolean {
        return mHasFile
    }

    /**
     * Re-adds each entry through put so file flags carry over. "Android" is skipped because the
     * target already holds its own.
     */
    fun add(from: ApiParams) {
        for (param in from.list) {
            if (param.key == "Android")
                continue

            if (param.isFile)
                put(param.key, param.file!!)
            else if (param.isFileUri)
                put(param.key, param.fileUri!!, param.fileName!!)
            else {
                put(param.key, param.value!!)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Linear scan that returns the first entry under the key, even when later entries share it.
     */
    operator fun get(key: String): Param? {
        for (param in list)
            if (param.key == key)
                return param

        return null
    }

    /**
     * params[key] = value: the value replaces every entry under the key.
     */
    operator fun set(key: String, value: Any) {
        remove(key)
        put(key, value)
    }

    fun put(key: String, fileUri: Uri, fileName: String): ApiParams {
        mHasFile = true
        list.add(Param(key, fileUri, fileName))
        return this
    }

    /**
     * Example: put("ids", listOf(1, null, 3)) adds ids=1 and ids=3 and drops the null. Returns
     * this so calls can be chained.
     */
    fun put(key: String, value: Any): ApiParams {
        if (value is File || value is Uri) {
            mHasFile = true
        }

        if (value is Iterable<*>) {
            value.forEach {
                if (it != null)
                    list.add(Param(key, it))
            }
        } else {
            list.add(Param(key, value))
        }
        return this
    }

    fun remove(key: String) {
        val it = list.iterator()
        while (it.hasNext()) {
            val param = it.next()
            if (param.key == key)
                it.remove()
        }
    }

    /**
     * JSONObject.put replaces earlier values, so a repeated key keeps only its last value. File
     * entries are left out.
     */
    fun toJSON(): String {
        val json = JSONObject()

        for (param in list) {
            if (!param.isFile)
                json.put(param.key, param.value)
        }

        return json.toString()
    }

    /**
     * Gives "key=value;" pairs, for example "Android=1;q=cat;", and shows file entries as [FILE]
     * rather than their contents.
     */
    override fun toString(): String {
        val sb = StringBuilder()

        for (param in list) {
            if (param.isFile)
                sb.append(param.key).append("=[FILE];")
            else
                sb.append(param.key).append("=").append(param.value).append(";")
        }

        return sb.toString()
    }

    /**
     * Writes the count first, then one key string and one value string per entry. This is the
     * layout the private constructor reads back.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(list.size)

        for (param in list) {
            out.writeString(param.key)

            // Files cannot be parcelled, only a placeholder is written
            if (param.isFile || param.isFileUri)
                out.writeString("[FILE]")
            else
                out.writeString(param.value)
        }
    }

    /**
     * Gathers the values of a form built from server widgets: fill() walks the form's views, and
     * compile() gives the params to send. A later view writing the same name replaces the value.
     */
    class Collector {
        /**
         * Insertion-ordered, so a name written again by a later view gets the new value but keeps
         * its first position.
         */
        private val values = LinkedHashMap<String, String>()

        fun fill(container: ViewGroup) {
            for (i in 0 until container.childCount) {
                // The widget types are matched before the generic ViewGroup branch, so a matching
                // widget is read as a whole and not descended into. Any other nested ViewGroup is
                // walked recursively.
                when (val child = container.getChildAt(i)) {
                    is TextInputView -> values[child.name] = child.text
                    is DropDownView -> values[child.name] = child.text
                    is SwitcherRadioGroupView -> values[child.name] = child.text
                    is RadioGroupView -> values[child.name] = child.text
                    is CitySelectorView -> child.getParams().forEach { (key, value) -> if (value != null) values[key] = value }
                    is DatePicker -> values.putAll(child.params)
                    is ACLSettingsView -> values.putAll(child.getParams())
                    is ViewGroup -> fill(child)
                }
            }
        }

        /**
         * Each pair becomes one entry after the default "Android" entry. Every value is a String,
         * so no file flag is set.
         */
        fun compile(): ApiParams {
            val params = ApiParams()
            for ((key, value) in values) {
                params.put(key, value)
            }
            return params
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ApiParams> = object : Parcelable.Creator<ApiParams> {
            override fun createFromParcel(parcel: Parcel): ApiParams {
                return ApiParams(parcel)
            }

            override fun newArray(size: Int): Array<ApiParams?> {
                return arrayOfNulls(size)
            }
        }
    }

}
