/*
 * Writes values in order into a little-endian buffer that grows as needed, or, in calculate mode,
 * only adds up their size, and reads them back in the same order from wrapped bytes. Ints take 4
 * bytes, longs and doubles 8, booleans one of two 32-bit markers, and strings a 4-byte length and
 * then their UTF-8 bytes; a short or malformed read goes through failed, which throws or logs as
 * the caller's flag asks.
 */
package com.mt.app.spaces.classes

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * In-memory [AbstractSerializedData] over a little-endian ByteBuffer. Made with `true` it only
 * counts the bytes that would be written (see [length]); made from bytes it reads them back.
 */
class ByteBufferDesc : AbstractSerializedData {
    private var buffer: ByteBuffer
    /**
     * When true, writes only add to len and the zero-capacity buffer is never touched, so array()
     * gives no bytes.
     */
    private var justCalc = false
    private var len = 0

    constructor(size: Int) {
        buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    }

    constructor(calculate: Boolean) {
        justCalc = calculate
        buffer = ByteBuffer.allocate(if (calculate) 0 else INITIAL_SIZE).order(ByteOrder.LITTLE_ENDIAN)
    }

    constructor(bytes: ByteArray?) {
        // A null array gives an empty buffer, on which every read fails.
        buffer = ByteBuffer.wrap(bytes ?: ByteArray(0)).order(ByteOrder.LITTLE_ENDIAN)
    }

    fun capacity(): Int {
        return buffer.capacity()
    }

    /**
     * Rewinds the buffer for another use.
     */
    fun clear() {
        // Resets position and limit but leaves the old bytes in place; later writes overwrite
        // them.
        buffer.clear()
        len = 0
    }

    /**
     * The bytes written so far.
     */
    fun array(): ByteArray {
        return buffer.array().copyOf(buffer.position())
    }

    private fun ensure(count: Int) {
        if (buffer.remaining() >= count) return
        // Grows to double the capacity or to just fit, whichever is larger: at capacity 128 and
        // position 10, a 300-byte string needs max(256, 310) = 310. The byte order is set again
        // because a new ByteBuffer starts big-endian.
        val bigger = ByteBuffer.allocate(maxOf(buffer.capacity() * 2, buffer.position() + count))
            .order(ByteOrder.LITTLE_ENDIAN)
        // Flip limits the old buffer to the bytes written so far, so put copies exactly those and
        // leaves the new buffer's position where the old one was.
        buffer.flip()
        bigger.put(buffer)
        buffer = bigger
    }

    override fun writeInt32(x: Int) {
        if (justCalc) {
            len += 4
            return
        }
        ensure(4)
        buffer.putInt(x)
    }

    override fun writeInt64(x: Long) {
        if (justCalc) {
            len += 8
            return
        }
        ensure(8)
        buffer.putLong(x)
    }

    override fun writeBool(value: Boolean) {
        writeInt32(if (value) BOOL_TRUE else BOOL_FALSE)
    }

    override fun writeDouble(d: Double) {
        writeInt64(java.lang.Double.doubleToRawLongBits(d))
    }

    /**
     * Length, then the UTF-8 bytes; null is written as the empty string.
     */
    override fun writeString(s: String?) {
        val bytes = (s ?: "").toByteArray(Charsets.UTF_8)
        writeInt32(bytes.size)
        // In calculate mode "ab" counts 4 for its length through writeInt32 and then 2 for its
        // bytes, 6 in all.
        if (justCalc) {
            len += bytes.size
            return
        }
        ensure(bytes.size)
        buffer.put(bytes)
    }

    override fun readInt32(exception: Boolean): Int {
        try {
            return buffer.getInt()
        } catch (e: BufferUnderflowException) {
            failed("read int32 error", e, exception)
        }
        return 0
    }

    override fun readInt64(exception: Boolean): Long {
        try {
            return buffer.getLong()
        } catch (e: BufferUnderflowException) {
            failed("read int64 error", e, exception)
        }
        return 0
    }

    override fun readBool(exception: Boolean): Boolean {
        val value = readInt32(exception)
        if (value == BOOL_TRUE) return true
        if (value != BOOL_FALSE) failed("Not bool value!", null, exception)
        return false
    }

    override fun readDouble(exception: Boolean): Double {
        return java.lang.Double.longBitsToDouble(readInt64(exception))
    }

    override fun readString(exception: Boolean): String {
        val size = readInt32(exception)
        // The length is checked before the array is made, so a negative or too-large length (say
        // 10 with 6 bytes left) gives "" instead of an underflow or an illegal array size.
        if (size < 0 || size > buffer.remaining()) {
            failed("read string error", null, exception)
            return ""
        }
        val bytes = ByteArray(size)
        buffer.get(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    override fun length(): Int {
        return if (justCalc) len else buffer.position()
    }

    private fun failed(message: String, cause: Exception?, exception: Boolean) {
        if (exception) throw RuntimeException(message, cause)
        System.err.println("ByteBufferDesc: $message")
    }

    companion object {
        private const val INITIAL_SIZE = 128
        private const val BOOL_TRUE = 0x997275b5.toInt()
        private const val BOOL_FALSE = 0xbc799737.toInt()
    }
}
