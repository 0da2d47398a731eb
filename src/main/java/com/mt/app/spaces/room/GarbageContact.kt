package com.mt.app.spaces.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A removed mail contact kept offline: the model's id and its packed form (BaseModel.pack).
 */
@Entity(tableName = "garbage_contact")
class GarbageContact {
    @JvmField
    @PrimaryKey
    var id: Long = 0
    @JvmField
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    var data: ByteArray? = null
}
