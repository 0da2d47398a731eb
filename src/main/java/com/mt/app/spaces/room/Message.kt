package com.mt.app.spaces.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A mail message kept offline: the model's id and its packed form (BaseModel.pack).
 */
@Entity(tableName = "message")
class Message {
    @JvmField
    @PrimaryKey
    var id: Long = 0
    @JvmField
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    var data: ByteArray? = null
}
