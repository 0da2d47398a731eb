/*
 * Describes one action in a list or menu. Chained setters store the act code, label, icon, request
 * parameters and flags, and getters read them back. Equality and hashing use only the act code,
 * which lets unique match actions across two lists. When an action succeeds, onSuccess shows the
 * stored message as a short toast on the UI thread, then runs the attached Command.
 */
package com.mt.app.spaces.classes

import android.widget.Toast

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.base.Command

class ItemAction {
    private var _act = 0
    private var _count: Int? = null
    private var _get: String? = null
    private var _icon = 0
    private var _isRemove = false
    private var _isResend = false
    private var _message: String? = null
    private var _name: String? = null
    private var _onSuccess: Command? = null
    private var _run: Runnable? = null
    private var _sPost: ApiParams? = null
    private var _textColor = 0
    /**
     * Two actions with the same act are equal whatever their other fields hold. hashCode returns
     * act, which keeps it consistent with this.
     */
    override fun equals(obj: Any?): Boolean {
        return if (obj is ItemAction) _act == obj._act else false
    }

    override fun hashCode(): Int {
        return _act
    }

    val act: Int
        get() = _act

    val count: Int?
        get() = _count

    val get: String?
        get() = _get

    val icon: Int
        get() = _icon

    val message: String?
        get() = _message

    val name: String?
        get() = _name

    val onSuccess: Command?
        get() = _onSuccess

    fun onSuccess() {
        // The toast is skipped when there is no current activity. The Command still runs in that
        // case.
        if (_message != null && SpacesApp.instance.currentActivity != null) {
            SpacesApp.runUI(Runnable { SpacesApp.instance.showToast(_message!!, Toast.LENGTH_SHORT) })
        }
        if (_onSuccess != null) {
            _onSuccess!!.execute()
        }
    }

    fun setAct(iAct: Int): ItemAction {
        _act = iAct
        return this
    }

    fun setCount(count: Int): ItemAction {
        _count = count
        return this
    }

    fun setGet(sGet: String?): ItemAction {
        _get = sGet
        return this
    }

    fun setIcon(icon: Int): ItemAction {
        _icon = icon
        return this
    }

    fun setMessage(message: String?): ItemAction {
        _message = message
        return this
    }

    fun setName(sName: String?): ItemAction {
        _name = sName
        return this
    }

    fun setOnSuccess(onSuccess: Command?): ItemAction {
        _onSuccess = onSuccess
        return this
    }

    fun setPost(sPost: ApiParams?): ItemAction {
        _sPost = sPost
        return this
    }

    /**
     * Parses the string through Toolkit.paramsFromString and replaces any parameters set earlier.
     */
    fun setPost(sPost: String): ItemAction {
        _sPost = Toolkit.paramsFromString(sPost)
        return this
    }

    fun setRemove(removeAfterRun: Boolean): ItemAction {
        _isRemove = removeAfterRun
        return this
    }

    fun setResend(resendAfterRun: Boolean): ItemAction {
        _isResend = resendAfterRun
        return this
    }

    fun setRun(run: Runnable?): ItemAction {
        _run = run
        return this
    }

    fun setTextColor(textColor: Int): ItemAction {
        _textColor = textColor
        return this
    }

    /**
     * Creates an empty ApiParams on the first read and keeps it. Parameters added to the returned
     * object are therefore seen on later reads.
     */
    val post: ApiParams
        get() {
            if (_sPost == null) {
                _sPost = ApiParams()
            }
            return _sPost!!
        }

    val run: Runnable?
        get() = _run

    /**
     * Zero means unset and falls back to R.color.colorBlack, so a color value of 0 cannot be
     * returned.
     */
    val textColor: Int
        get() = if (_textColor == 0) R.color.colorBlack else _textColor

    val isRemove: Boolean
        get() = _isRemove

    val isResend: Boolean
        get() = _isResend

    override fun toString(): String {
        // Throws a NullPointerException if no name was set.
        return name!!
    }

    companion object {
        /**
         * Returns the items of items1 that have an equal-act item in items2, in items1 order. An
         * item is added once per match, so acts [1,2] and [2,2,3] give [2,2].
         */
        fun unique(items1: List<ItemAction>, items2: List<ItemAction>): List<ItemAction> {
            val response: MutableList<ItemAction> =
                ArrayList()
            for (item1 in items1) {
                for (item2 in items2) {
                    if (item1 == item2) {
                        response.add(item1)
                    }
                }
            }
            return response
        }
    }
}
