package com.mt.app.spaces.views.author

import android.content.Context
import com.mt.app.spaces.models.author.AuthorBlogModel

/**
 * Author line of a blog: its name in bold; a tap opens it.
 */
class AuthorBlogView(context: Context) : AuthorNameView(context) {
    fun setModel(model: AuthorBlogModel) {
        setName(model.getName(), model.getURL())
    }
}
