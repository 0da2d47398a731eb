/*
 * Base for models that can be built from JSON, a Parcel or an AbstractSerializedData stream, and
 * then compared, sorted and shown in adapters. The JSON and Parcel paths end in setHtmls, which
 * renders every @HTML field of the runtime class through Toolkit.processText and caches the result
 * by text. Identity rests on outerId: equals, hashCode and compareTo use it once set, and fall
 * back to userHash or the object hash while it is INIT_ID. The companion creates models by
 * reflection from a stream or from JSON keyed by androidWidgetType, and builds the menu adapter
 * for item actions.
 */
package com.mt.app.spaces.models.base

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.BuffersStorage
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.WeakHashMap
import org.json.JSONException
import org.json.JSONObject

abstract class BaseModel : PJModel, SortedModel {

    open val nameForMultiCheck: String
        get() = ""

    /**
     * Held weakly so a model does not keep its adapter alive; getAdapter returns null once the
     * adapter is collected.
     */
    var adapter: WeakReference<BaseRecyclerAdapter<*, *>> = WeakReference(null)

    /**
     * Annotation for the field that needs to hold the content to be represented as HTML.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FIELD)
    annotation class HTML

    /**
     * Maps raw text to its rendered form, so the same text in two fields is processed once; weak
     * keys let entries vanish when the text is no longer referenced.
     */
    private var mHtmls: WeakHashMap<String, CharSequence>? = null

    @ModelField(json = "nid")
    private var mId: Int = 0

    override var outerId: Int
        get() = mId
        set(value) {
            mId = value
        }

    /**
     * When nonzero, hashCode returns this value as it stands.
     */
    @ModelField(json = "hash")
    var userHash: Int = 0

    /**
     * Set by unpack from the first int of a stream.
     */
    @JvmField
    protected var constructor: Int = C_DEFAULT

    override var sortValue: Double = SORT_INIT_ID

    /**
     * Every constructor except the String one delegates here, so init() resets the id to INIT_ID
     * before any fields are filled.
     */
    constructor() {
        mHtmls = WeakHashMap()
        init()
    }

    constructor(`in`: Parcel) : this() {
        readFromParcel(`in`)
    }

    /**
     * Constructor using [AbstractSerializedData] stream.
     * Param indicates if exceptions possible.
     */
    constructor(stream: AbstractSerializedData, exception: Boolean) : this() {
        // readConstructor is true, so the stream must begin with the constructor int.
        unpack(stream, true, exception)
    }

    /**
     * Creates model and fill all fields by values from json string.
     */
    constructor(string: String?) {
        // This constructor does not delegate to the no-arg one, so init() is not run; malformed
        // JSON is only logged and leaves fields at their declared values.
        mHtmls = WeakHashMap()
        if (string != null) {
            try {
                setAttributes(JSONObject(string))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Creates model and fill all fields by values from json object.
     */
    constructor(attributes: JSONObject?) : this() {
        // A null object becomes an empty one, so setAttributes and setHtmls still run.
        this.setAttributes(attributes ?: JSONObject())
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        // Two models with ids are equal only for the same id and the same class; in every other
        // case equal hash codes decide, so an id-less model equals any object with a matching
        // hashCode.
        if (other is BaseModel && outerId != INIT_ID && other.outerId != INIT_ID) {
            return outerId == other.outerId && javaClass == other.javaClass
        }
        return other.hashCode() == hashCode() || this === other
    }

    override fun hashCode(): Int {
        if (userHash != 0) return userHash
        // Example: outerId 5 gives 5*27+27 = 162; with no id the identity hash is used instead.
        var result = if (outerId != INIT_ID) outerId else super.hashCode()
        result = result * HASH_PRIME + HASH_PRIME
        return result
    }

    // Ordered by outer id; models without ids and with equal hashes compare as equal
    override fun compareTo(another: SortedModel): Int {
        if (another == null) return -1
        // Ids decide when both are set or the hashes differ; an id-less model has -1, so it sorts
        // before any model whose id is positive.
        if (outerId != INIT_ID && another.outerId != INIT_ID || hashCode() != another.hashCode()) {
            return when {
                outerId > another.outerId -> 1
                outerId == another.outerId -> 0
                else -> -1
            }
        }
        return 0
    }

    fun registerUserHashCode() {
        // Pins hashCode to the identity hash, so it stays the same after the id is assigned later.
        userHash = super.hashCode()
    }

    override fun attachToAdapter(adapter: BaseRecyclerAdapter<*, *>) {
        this.adapter = WeakReference(adapter)
    }

    /**
     * Writes the text to the log under the model's class name: as an error when isError is set, else
     * as a debug line.
     */
    protected fun String.log(isError: Boolean = false) {
        val tag = this@BaseModel.javaClass.simpleName
        if (isError) Log.e(tag, this) else Log.d(tag, this)
    }

    /**
     * Called from the no-arg constructor, before subclass property initializers have run.
     */
    protected open fun init() {
        mId = INIT_ID
        userHash = 0
    }

    override fun areContentsTheSame(o: Any): Boolean {
        // Delegates to equals, so two models with the same id count as unchanged.
        return this == o
    }

    fun getAdapter(): BaseRecyclerAdapter<*, *>? {
        return adapter.get()
    }

    open fun display(context: Context, parent: ViewGroup?): View? {
        return null
    }

    open fun display(context: Context): View? {
        return null
    }

    fun getString(): CharSequence {
        return ""
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        // Fields are filled by the inherited setAttributes first, so setHtmls sees the new values.
        super.setAttributes(json)
        setHtmls()
        return this
    }

    override fun readFromParcel(`in`: Parcel) {
        super.readFromParcel(`in`)
        setHtmls()
    }

    fun setHtmls() {
        // declaredFields covers only the runtime class, so @HTML fields in superclasses are not
        // rendered here; the returned values are dropped and the call only fills the cache.
        val fields = javaClass.declaredFields
        for (field in fields) {
            if (field.getAnnotation(HTML::class.java) != null) {
                getHtml(field)
            }
        }
    }

    fun getHtml(fieldName: String): CharSequence {
        var clazz: Class<*>? = javaClass
        // Walks up the class chain; getDeclaredField throws when the field is absent and the catch
        // moves to the superclass, ending with "" if no class declares it.
        while (clazz != null) {
            try {
                val field = clazz.getDeclaredField(fieldName)
                return getHtml(field) ?: throw IOException("Bad HTML field $fieldName")
            } catch (e: Exception) {
                clazz = clazz.superclass
            }

        }
        return ""
    }

    fun getHtml(field: Field): CharSequence {
        try {
            field.isAccessible = true
            val textObject = field.get(this)
            // Any field type is accepted through toString; a null or empty value returns ""
            // without touching the cache.
            val text = textObject?.toString() ?: ""

            if (TextUtils.isEmpty(text)) {
                return ""
            }

            var cached: CharSequence? = mHtmls!![text]
            if (null == cached) {
                cached = Toolkit.processText(text)
                mHtmls!![text] = cached
            }
            return cached
        } catch (e: Exception) {
            // Reflection or rendering errors are logged and give "".
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Saves the model.
     *
     * @return true if success
     */
    open fun save(): Boolean {
        return false
    }

    /**
     * Updates existing model.
     *
     * @return true if success
     */
    open fun update(): Boolean {
        return false
    }

    open fun getItemActions(listFrom: Int): List<ItemAction> {
        return ArrayList()
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Returns null instead of throwing when cloning is refused.
     */
    fun cloneOrNull(): BaseModel? {
        var cloned: BaseModel? = null
        try {
            cloned = this.clone() as BaseModel
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }

        return cloned
    }

    companion object {
        /**
         * The constructor value written by pack(stream).
         */
        const val C_DEFAULT: Int = 0

        /**
         * Writes an error line of a model to the log.
         */
        @JvmStatic
        fun printLog(text: String) {
            Log.e("BaseModel", text)
        }

        /**
         * Marks a model whose id has not been set.
         */
        const val INIT_ID: Int = -1
        const val SORT_INIT_ID = -Double.MAX_VALUE
        const val HASH_PRIME: Int = 27

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

        @JvmField
        var buffersStorage = BuffersStorage(true)

        /**
         * The target class must declare a constructor of exactly (AbstractSerializedData,
         * Boolean); failures to find or run it are logged and give null, and
         * InvocationTargetException wraps errors thrown while unpacking.
         */
        fun factUnpack(stream: AbstractSerializedData?, clazz: Class<out BaseModel>, exception: Boolean): BaseModel? {
            try {
                val constructor = clazz.getDeclaredConstructor(AbstractSerializedData::class.java, Boolean::class.javaPrimitiveType)
                return constructor.newInstance(stream, exception)
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }

            return null
        }

        fun getMenuAdapter(context: Context, itemActions: List<ItemAction>): ArrayAdapter<ItemAction> {

            return object : ArrayAdapter<ItemAction>(
                    context, R.layout.alert_dialog_item, R.id.text,
                    itemActions) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    // The last row gets the transparent background, every other row the normal
                    // one.
                    if (position == itemActions.size - 1) {
                        (view.findViewById<View>(R.id.all) as LinearLayout).background = SpacesApp.d(R.drawable.button_view_state_transparent)
                    } else (view.findViewById<View>(R.id.all) as LinearLayout).background = SpacesApp.d(R.drawable.button_view_state)
                    val textView = view.findViewById<TextView>(R.id.text)
                    textView.setTextColor(ContextCompat.getColorStateList(SpacesApp.instance, itemActions[position].textColor))
                    if (position == itemActions.size - 1) {
                        textView.background = SpacesApp.d(R.drawable.button_view_state_transparent)
                    } else textView.background = SpacesApp.d(R.drawable.button_view_state)
                    // mutate() keeps the bounds and tint from changing the drawable shared with
                    // other users of the icon.
                    val drawable = SpacesApp.d(itemActions[position].icon).mutate()
                    drawable.setBounds(0, 0, Toolkit.dpToPx(20), Toolkit.dpToPx(20))
                    textView.setCompoundDrawables(drawable, null, null, null)
                    TextViewCompat.setCompoundDrawableTintList(textView, AppCompatResources.getColorStateList(SpacesApp.instance, itemActions[position].textColor))
                    val count = itemActions[position].count
                    val tw = view.findViewById<TextView>(R.id.counter)
                    // The counter view is shown only when the action carries a count.
                    if (count != null) {
                        tw.text = count.toString()
                        tw.visibility = View.VISIBLE
                    } else tw.visibility = View.GONE
                    return view
                }
            }

        }

        @Throws(IllegalAccessException::class)
        fun instanceByJSON(json: JSONObject): BaseModel? {
            if (json.has("androidWidgetType")) {
                val androidWidgetType = json.optInt("androidWidgetType", 0)
                // The type is read with optInt, so a value that is not a number becomes 0 and is
                // looked up as 0; a type missing from WIDGET_MODEL gives null.
                if (ObjectConst.WIDGET_MODEL.containsKey(androidWidgetType)) {
                    val clazz = ObjectConst.WIDGET_MODEL[androidWidgetType]
                    var model: BaseModel? = null
                    if (clazz != null) {
                        // newInstance needs a no-arg constructor; a null class in the map makes
                        // the method return a DummyViewModel.
                        model = clazz.newInstance()
                    }
                    if (model != null) model.setAttributes(json)
                    if (model != null) return model
                    else return DummyViewModel()
                }
            }
            return null
        }

    }

    /**
     * JSON key names used by models.
     */
    open class Contract {
        companion object {
            const val ID = "nid"
            const val OUTER_ID = "outer_id"
            const val HASH = "hash"
        }
    }

    open fun inlineToString(): String {
        return this.attributes.toString()
    }

    val objectSize: Int
        get() {
            val buffer = ByteBufferDesc(true)
            pack(buffer)
            // Packs the model into a new buffer and adds a fixed 800 to its length.
            return buffer.length() + 800
        }

    open fun pack(stream: AbstractSerializedData, constructor: Int): BaseModel {
        // Writes only the constructor int and returns this so calls can be chained.
        stream.writeInt32(constructor)
        return this
    }

    fun pack(stream: AbstractSerializedData): BaseModel {
        return pack(stream, C_DEFAULT)
    }

    /**
     * Redefine this method in subclass to make unpack from [AbstractSerializedData] stream.
     */
    open fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BaseModel {
        if (readConstructor) {
            // The exception flag is passed to readInt32 unchanged.
            constructor = stream.readInt32(exception)
        }

        return this
    }

    /**
     * Unpacks values from [AbstractSerializedData] stream, reading the constructor first.
     */
    fun unpack(stream: AbstractSerializedData): BaseModel {
        // Reads the constructor and uses the exception flag set to true.
        return unpack(stream, true, true)
    }
}
