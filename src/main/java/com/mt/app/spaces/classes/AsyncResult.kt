package com.mt.app.spaces.classes

/**
 * What a background load hands back: the data, or the exception that stopped it, plus one extra
 * value (for example the total count).
 */
class AsyncResult<T> {
    @set:JvmName("setDataProp")
    var data: T? = null

    var exception: Exception? = null

    private var mObject: Any? = null

    fun setData(data: T?) {
        this.data = data
    }

    /**
     * Replaces the data with the given value.
     */
    fun setAll(data: T) {
        this.data = data
    }

    fun getObject(): Any? {
        return mObject
    }

    fun setObject(o: Any?) {
        mObject = o
    }
}
