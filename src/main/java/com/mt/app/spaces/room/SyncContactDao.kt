package com.mt.app.spaces.room

import androidx.room.Dao

/**
 * Synced phone contacts; the app runs no query on them yet.
 */
@Dao
interface SyncContactDao
