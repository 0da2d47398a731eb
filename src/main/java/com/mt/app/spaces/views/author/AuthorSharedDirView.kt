package com.mt.app.spaces.views.author

import android.content.Context
import com.mt.app.spaces.models.author.AuthorSharedDirModel

/**
 * Author line of a shared folder: its name in bold; a tap opens it.
 */
class AuthorSharedDirView(context: Context) : AuthorNameView(context) {
    fun setModel(model: AuthorSharedDirModel) {
        setName(model.getName(), model.getURL())
    }
}
