package com.mt.app.spaces.views.author

import android.content.Context
import com.mt.app.spaces.models.author.AuthorDirModel

/**
 * Author line of a folder: its name in bold; a tap opens it.
 */
class AuthorDirView(context: Context) : AuthorNameView(context) {
    fun setModel(model: AuthorDirModel) {
        setName(model.getName(), model.getURL())
    }
}
