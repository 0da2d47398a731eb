package com.mt.app.spaces.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface JournalRecordDao {
    /**
     * REPLACE rewrites a stored record with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(record: JournalRecordEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(records: List<JournalRecordEntity>)
}
