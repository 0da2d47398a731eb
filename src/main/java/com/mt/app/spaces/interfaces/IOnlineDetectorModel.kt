package com.mt.app.spaces.interfaces

/**
 * A model whose online state is followed by user id.
 */
interface IOnlineDetectorModel {
    fun getUserId(): Int

    fun isOnline(): Boolean
}
