package com.mt.app.spaces.models.files

import android.os.Parcelable

/**
 * A file that has a page of its own on the site: FileActivity opens it by its type and address.
 */
interface FileWithURL : Parcelable {
    val type: Int

    val outerId: Int

    val fileURL: String?
}
