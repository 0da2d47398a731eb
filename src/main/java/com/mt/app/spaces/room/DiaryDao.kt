/*
 * Reads and writes rows of the diary table. Topics are scoped either to a user name or to a
 * community, given by address or numeric id, and then narrowed by shortValue. The pinned reads
 * return every matching row with fixed = 1. The paged reads include pinned rows as well and slice
 * the result by offset and limit.
 */
package com.mt.app.spaces.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DiaryDao {
    /**
     * Every read sorts by id descending, so the highest ids come first.
     */
    @Query("select * from diary where userName=:userName and shortValue = :shortValue and fixed = 1 order by id desc")
    fun getPinnedUserTopics(userName: String, shortValue: Int): List<DiaryTopicEntity>

    @Query("select * from diary where address=:address and shortValue = :shortValue and fixed = 1 order by id desc")
    fun getPinnedCommTopics(address: String, shortValue: Int): List<DiaryTopicEntity>

    @Query("select * from diary where comId=:comId and shortValue = :shortValue and fixed = 1 order by id desc")
    fun getPinnedCommTopics(comId: Int, shortValue: Int): List<DiaryTopicEntity>

    /**
     * Offset skips rows after the sort: offset 20 with limit 10 returns the rows with the 21st
     * through 30th highest ids.
     */
    @Query("select * from diary where userName=:userName and shortValue = :shortValue order by id desc limit :limit offset :offset")
    fun getUserTopics(userName: String, shortValue: Int, offset: Int, limit: Int): List<DiaryTopicEntity>

    @Query("select * from diary where address=:address and shortValue = :shortValue order by id desc limit :limit offset :offset")
    fun getCommTopics(address: String, shortValue: Int, offset: Int, limit: Int): List<DiaryTopicEntity>

    @Query("select * from diary where comId=:comId and shortValue = :shortValue order by id desc limit :limit offset :offset")
    fun getCommTopics(comId: Int, shortValue: Int, offset: Int, limit: Int): List<DiaryTopicEntity>

    /**
     * REPLACE removes any existing row with the same id before inserting, so saving a topic again
     * overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(topic: DiaryTopicEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(topics: List<DiaryTopicEntity>)
    /**
     * Rows are matched by the primary key id only; the other fields play no part in the delete.
     */
    @Delete
    fun delete(topic: DiaryTopicEntity)
    @Delete
    fun delete(topics: List<DiaryTopicEntity>)
    @Query("delete from diary where id in (:ids)")
    fun deleteTopics(ids: List<Int>)
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(topic: DiaryTopicEntity)
}
