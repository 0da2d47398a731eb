package com.mt.app.spaces.classes

/**
 * Pool of [ByteBufferDesc] that models pack into: take one with [getFreeBuffer], hand it back
 * with [reuseFreeBuffer]. Made with `true` it may be used from several threads.
 */
class BuffersStorage(private val threadSafe: Boolean) {
    private val freeBuffers = ArrayList<ByteBufferDesc>()

    /**
     * A cleared buffer of at least size bytes.
     */
    fun getFreeBuffer(size: Int): ByteBufferDesc? {
        if (size <= 0) return null
        val buffer = if (threadSafe) synchronized(freeBuffers) { take(size) } else take(size)
        buffer?.let {
            it.clear()
            return it
        }
        return ByteBufferDesc(size)
    }

    private fun take(size: Int): ByteBufferDesc? {
        val index = freeBuffers.indexOfFirst { it.capacity() >= size }
        return if (index >= 0) freeBuffers.removeAt(index) else null
    }

    fun reuseFreeBuffer(buffer: ByteBufferDesc?) {
        if (buffer == null) return
        if (threadSafe) {
            synchronized(freeBuffers) { put(buffer) }
        } else put(buffer)
    }

    private fun put(buffer: ByteBufferDesc) {
        if (freeBuffers.size < MAX_FREE && freeBuffers.none { it === buffer }) freeBuffers.add(buffer)
    }

    companion object {
        private const val MAX_FREE = 10
    }
}
