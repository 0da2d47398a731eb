package com.mt.app.spaces.exceptions

/**
 * A failed load or upload. The message is the text shown to the user (usually the server's error
 * text).
 */
open class LoadException(message: String?) : Exception(message) {
    /**
     * True when trying the same load again may succeed, so the UI offers a retry.
     */
    open val isRepeatable: Boolean
        get() = true
}
