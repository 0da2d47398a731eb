package com.mt.app.spaces.models.author

import com.mt.app.spaces.models.base.BaseModel

/**
 * Base of the author widgets (user, blog, folder, shared folder). The views put an optional
 * prefix before the author's name and an optional addition after it.
 */
abstract class AuthorModel : BaseModel() {
    private var mAuthorPrefix: CharSequence? = null

    val authorPrefix: CharSequence?
        get() = mAuthorPrefix

    var authorAdditional: CharSequence? = null

    fun setAuthorPrefix(prefix: CharSequence?) {
        mAuthorPrefix = prefix
    }

    override fun init() {
        super.init()
        mAuthorPrefix = null
        authorAdditional = null
    }
}
