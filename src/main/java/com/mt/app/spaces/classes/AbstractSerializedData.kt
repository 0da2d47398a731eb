package com.mt.app.spaces.classes

/**
 * Stream that models pack themselves into and unpack from (see BaseModel.pack/unpack). Each
 * read takes an exception flag: true makes a failed read throw, false logs it and gives the
 * type's empty value.
 */
abstract class AbstractSerializedData {
    abstract fun writeInt32(x: Int)

    abstract fun writeInt64(x: Long)

    abstract fun writeBool(value: Boolean)

    abstract fun writeDouble(d: Double)

    abstract fun writeString(s: String?)

    abstract fun readInt32(exception: Boolean): Int

    abstract fun readInt64(exception: Boolean): Long

    abstract fun readBool(exception: Boolean): Boolean

    abstract fun readDouble(exception: Boolean): Double

    abstract fun readString(exception: Boolean): String

    /**
     * Bytes written so far.
     */
    abstract fun length(): Int
}
