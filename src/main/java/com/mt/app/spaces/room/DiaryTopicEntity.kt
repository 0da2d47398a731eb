/*
 * Maps one diary topic to a row of the diary table, with the columns the DAO filters on and the
 * topic payload kept as raw bytes.
 */
package com.mt.app.spaces.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "diary")
class DiaryTopicEntity {
    @JvmField
    @PrimaryKey
    var id: Long = 0
    @JvmField
    var address: String = ""
    @JvmField
    var comId: Int = 0
    @JvmField
    var date: String = ""
    @JvmField
    var userName: String = ""
    @JvmField
    var shortValue: Int = 0
    /**
     * The DAO treats 1 as pinned.
     */
    @JvmField
    var fixed: Int = 0
    @JvmField
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    var data: ByteArray? = null
}
