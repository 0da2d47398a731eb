package com.mt.app.spaces.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One journal (event feed) record kept offline: the columns it is looked up by, and the whole
 * JournalModel packed into data.
 */
@Entity(tableName = "journal")
class JournalRecordEntity {
    @JvmField
    @PrimaryKey
    var id: Long = 0
    @JvmField
    var tableNumber: Int = 0
    @JvmField
    var userId: Int = 0
    @JvmField
    var mode: Int = 0
    @JvmField
    var answer: Int = 0
    @JvmField
    var filter: Int = 0
    @JvmField
    var sort: Int = 0
    @JvmField
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    var data: ByteArray? = null
}
