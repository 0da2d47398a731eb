/*
 * Base for models that read their fields from server JSON and travel through a Parcel. Fields
 * marked with ModelField are found by reflection once per class, superclass first, and cached.
 * setAttributes converts each JSON value to its field's type, building nested models, lists and
 * maps on the way, and the attributes getter turns the same fields back into JSON under the same
 * keys. writeToParcel stores the class name followed by that JSON text, and createFromParcel peeks
 * at the name to build the matching subclass.
 */
package com.mt.app.spaces.models.base

import android.os.Parcel
import android.os.Parcelable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parcelable JSON model: the fields marked with [ModelField] are filled from the server's JSON
 * by reflection, and the same fields travel through a Parcel as that JSON.
 */
abstract class PJModel : Parcelable, Cloneable {

    /**
     * Fills every [ModelField] field whose key the json holds; absent keys and nulls leave the
     * field as it is.
     */
    open fun setAttributes(json: JSONObject): PJModel {
        // Returns this so calls can chain; subclasses may override it to adjust the json first.
        fillFields(json)
        return this
    }

    /**
     * The [ModelField] fields as JSON, under the keys that [setAttributes] reads.
     */
    val attributes: JSONObject
        get() {
            val json = JSONObject()
            for (field in modelFields(javaClass)) {
                try {
                    // Nulls and values that toJSON can't express are left out, so the key is
                    // absent rather than null.
                    val value = toJSON(field.get(this)) ?: continue
                    json.put(keyOf(field), value)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return json
        }

    /**
     * Reads what [writeToParcel] wrote: the class name, then the fields as JSON.
     */
    open fun readFromParcel(`in`: Parcel) {
        // Skips the class name that createFromParcel peeked at but left in place.
        `in`.readString()
        val string = `in`.readString() ?: return
        try {
            fillFields(JSONObject(string))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writing the class name first lets createFromParcel build the subclass that wrote the
        // parcel.
        dest.writeString(javaClass.name)
        // The fields go as one JSON text; a field that toJSON can't express is lost across the
        // parcel.
        dest.writeString(attributes.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    private fun fillFields(json: JSONObject) {
        for (field in modelFields(javaClass)) {
            val key = keyOf(field)
            // Absent and JSON null keys are skipped, so a partial answer updates only the fields
            // it names.
            if (!json.has(key) || json.isNull(key)) continue
            try {
                val value = fromJSON(json.get(key), field.type, field.genericType)
                // A value that fromJSON can't convert gives null and keeps the old value, but a
                // non-numeric string for an Int field becomes 0, as toNumber shows.
                if (value != null) field.set(this, value)
            } catch (e: Exception) {
                // A value of another shape than the field leaves the field as it was
                e.printStackTrace()
            }
        }
    }

    companion object {
        @JvmField
        val sRandom = Random()

        /**
         * Per-class cache of marked fields, guarded by its own lock in modelFields and never
         * cleared.
         */
        private val sFields = HashMap<Class<*>, List<Field>>()

        /**
         * Creator for the Parcelable model T, or for the subclass of T that wrote the parcel
         * (a CREATOR declared in a base class serves its subclasses too).
         */
        inline fun <reified T : PJModel> parcelableCreator(): Parcelable.Creator<T> {
            val clazz = T::class.java
            return object : Parcelable.Creator<T> {
                override fun createFromParcel(source: Parcel): T {
                    return createFromParcel(clazz, source)
                }

                override fun newArray(size: Int): Array<T?> {
                    @Suppress("UNCHECKED_CAST")
                    return java.lang.reflect.Array.newInstance(clazz, size) as Array<T?>
                }
            }
        }

        /**
         * The model written to the parcel: the class named there when it is a T, else T; made by
         * its (Parcel) constructor, else its no-argument constructor and readFromParcel.
         */
        @JvmStatic
        fun <T : PJModel> createFromParcel(type: Class<T>, source: Parcel): T {
            // The name is read and then the position is restored, so the model's own reading still
            // starts at the name.
            val position = source.dataPosition()
            val name = source.readString()
            source.setDataPosition(position)
            val written = try {
                // Loaded with T's class loader; an unknown name falls back to T.
                if (name != null) Class.forName(name, true, type.classLoader) else null
            } catch (e: ClassNotFoundException) {
                null
            }
            @Suppress("UNCHECKED_CAST")
            val clazz = if (written != null && type.isAssignableFrom(written)) written as Class<T> else type
            try {
                // A (Parcel) constructor gets the parcel positioned at the class name.
                val constructor = clazz.getDeclaredConstructor(Parcel::class.java)
                constructor.isAccessible = true
                return constructor.newInstance(source)
            } catch (e: NoSuchMethodException) {
                // Without one, the no-argument constructor is used (private ones too), and
                // readFromParcel fills the fields.
                val constructor = clazz.getDeclaredConstructor()
                constructor.isAccessible = true
                val model = constructor.newInstance()
                model.readFromParcel(source)
                return model
            }
        }

        private fun keyOf(field: Field): String {
            // For example, @ModelField(json = "nid") on outerId reads the key nid, and a bare
            // @ModelField() on a field named url reads url.
            val json = field.getAnnotation(ModelField::class.java)?.json ?: ""
            return if (json.isEmpty()) field.name else json
        }

        /**
         * The [ModelField] fields of the class and its superclasses, superclass fields first.
         */
        private fun modelFields(clazz: Class<*>): List<Field> {
            synchronized(sFields) {
                sFields[clazz]?.let { return it }
                val fields = ArrayList<Field>()
                var c: Class<*>? = clazz
                while (c != null && c != Any::class.java) {
                    val own = c.declaredFields.filter {
                        it.isAnnotationPresent(ModelField::class.java) && !Modifier.isStatic(it.modifiers)
                    }
                    // Made accessible once here, so private fields such as mWidth can be read and
                    // set later.
                    own.forEach { it.isAccessible = true }
                    // Inserting at 0 puts each superclass's fields before those already found, so
                    // for a class C : B the list runs B's fields, then C's.
                    fields.addAll(0, own)
                    c = c.superclass
                }
                sFields[clazz] = fields
                return fields
            }
        }

        /**
         * Numbers are true when not 0. Strings are true for "true" in any case or for a non-zero
         * integer, so "1" is true while "yes" and "1.5" are false.
         */
        private fun toBoolean(value: Any): Boolean {
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                else -> value.toString().let { it.equals("true", true) || (it.toIntOrNull() ?: 0) != 0 }
            }
        }

        /**
         * Strings try Long, then Double, then fall back to 0. " 12.7 " gives 12.7, which an Int
         * field truncates to 12, and "abc" gives 0.
         */
        private fun toNumber(value: Any): Number {
            return when (value) {
                is Number -> value
                is Boolean -> if (value) 1 else 0
                else -> value.toString().trim().let { it.toLongOrNull() ?: it.toDoubleOrNull() ?: 0 }
            }
        }

        /**
         * Turns a JSON value into the field's type; null when it cannot.
         */
        private fun fromJSON(value: Any, type: Class<*>, genericType: Type): Any? {
            // JSONObject.NULL, for example inside arrays, converts to null, so callers skip it.
            if (value == JSONObject.NULL) return null
            return when {
                type == String::class.java || type == CharSequence::class.java -> value.toString()
                type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> toNumber(value).toInt()
                type == Byte::class.javaPrimitiveType || type == Byte::class.javaObjectType -> toNumber(value).toByte()
                type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> toNumber(value).toLong()
                type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> toNumber(value).toDouble()
                type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> toNumber(value).toFloat()
                type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> toBoolean(value)
                type == JSONObject::class.java -> value as? JSONObject
                type == JSONArray::class.java -> value as? JSONArray
                // Nested models need a JSON object; anything else gives null.
                PJModel::class.java.isAssignableFrom(type) -> (value as? JSONObject)?.let { modelFromJSON(it, type) }
                List::class.java.isAssignableFrom(type) -> {
                    // The element type comes from the field's generic type, e.g. CommentModel for
                    // ArrayList<CommentModel>. Without one, elements pass through the isInstance
                    // branch unchanged.
                    val itemType = (genericType as? ParameterizedType)?.actualTypeArguments?.getOrNull(0) ?: Any::class.java
                    val list = ArrayList<Any>()
                    // An object's values are taken in the order its keys() returns them, and its
                    // keys are dropped; any other value gives null for the whole field.
                    val items: List<Any?> = when (value) {
                        is JSONArray -> (0 until value.length()).map { value.opt(it) }
                        // Some lists come as objects keyed by position
                        is JSONObject -> value.keys().asSequence().map { value.opt(it) }.toList()
                        else -> return null
                    }
                    for (item in items) {
                        if (item == null) continue
                        // Elements that fail to convert are left out, so the list may be shorter
                        // than the JSON.
                        fromJSON(item, rawClass(itemType), itemType)?.let { list.add(it) }
                    }
                    list
                }
                Map::class.java.isAssignableFrom(type) -> {
                    // Map keys are JSON strings converted to the key type: with Map<Int, ...> the
                    // key "7" becomes 7 and "x" becomes 0.
                    val json = value as? JSONObject ?: return null
                    val args = (genericType as? ParameterizedType)?.actualTypeArguments
                    val keyType = args?.getOrNull(0) ?: String::class.java
                    val valueType = args?.getOrNull(1) ?: Any::class.java
                    val map = HashMap<Any, Any>()
                    for (k in json.keys()) {
                        // Entries whose key or value converts to null are skipped; when two keys
                        // convert to the same value, the later one is kept.
                        val mapKey = fromJSON(k, rawClass(keyType), keyType) ?: continue
                        val mapValue = fromJSON(json.get(k), rawClass(valueType), valueType) ?: continue
                        map[mapKey] = mapValue
                    }
                    map
                }
                type.isInstance(value) -> value
                else -> (value as? JSONObject)?.let { json ->
                    try {
                        // Last try: a public constructor that takes a JSONObject; without one the
                        // result is null and the field stays unchanged.
                        type.getConstructor(JSONObject::class.java).newInstance(json)
                    } catch (e: NoSuchMethodException) {
                        null
                    }
                }
            }
        }

        private fun rawClass(type: Type): Class<*> {
            return when (type) {
                is Class<*> -> type
                is ParameterizedType -> type.rawType as Class<*>
                else -> Any::class.java
            }
        }

        /**
         * A model of the given class from its JSON. An abstract class picks its subclass: through
         * its static create(JSONObject) when it has one, else by the widget type (BaseModel).
         */
        private fun modelFromJSON(json: JSONObject, type: Class<*>): Any? {
            // An abstract type can't be built directly, so a subclass is chosen.
            if (Modifier.isAbstract(type.modifiers)) {
                try {
                    val create = type.getMethod("create", JSONObject::class.java)
                    // A public static create(JSONObject) decides the subclass itself.
                    if (Modifier.isStatic(create.modifiers)) return create.invoke(null, json)
                } catch (e: NoSuchMethodException) {
                }
                val model = BaseModel.instanceByJSON(json)
                // A model of a type other than the field's gives null, which leaves the field
                // unchanged.
                return if (type.isInstance(model)) model else null
            }
            val constructor = type.getDeclaredConstructor()
            constructor.isAccessible = true
            val model = constructor.newInstance() as PJModel
            // Goes through setAttributes, so a subclass override takes part in nested fills too.
            model.setAttributes(json)
            return model
        }

        private fun toJSON(value: Any?): Any? {
            return when (value) {
                null -> null
                is String, is Number, is Boolean, is JSONObject, is JSONArray -> value
                is CharSequence -> value.toString()
                is PJModel -> value.attributes
                is Collection<*> -> JSONArray().apply { value.forEach { item -> toJSON(item)?.let { put(it) } } }
                is Map<*, *> -> JSONObject().apply {
                    value.forEach { (k, v) -> toJSON(v)?.let { put(k.toString(), it) } }
                }
                else -> null
            }
        }
    }
}
