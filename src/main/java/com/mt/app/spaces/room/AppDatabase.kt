/*
 * Declares the Room database schema, with eight entity tables at version 1, and one accessor per
 * DAO. Room generates the implementation, so callers get DAOs only through a built database
 * instance.
 */
package com.mt.app.spaces.room

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Changing the columns of any listed entity changes the schema, which then needs a higher version.
 */
@Database(entities = [Message::class, Contact::class, JournalRecordEntity::class,
    DiaryTopicEntity::class, LentaObject::class, LentaGR::class, SharedZone::class, GarbageContact::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun contactDao(): ContactDao
    abstract fun syncContactDao(): SyncContactDao
    abstract fun journalRecordDao(): JournalRecordDao
    abstract fun diaryDao(): DiaryDao
    abstract fun lentaObjectDao(): LentaObjectDao
    abstract fun lentaSubscribeDao(): LentaSubscribeDao
    abstract fun sharedZoneDao(): SharedZoneDao
    abstract fun contactGarbageDao(): GarbageContactDao
}
