package com.mt.app.spaces.room

import androidx.room.Dao

/**
 * Removed mail contacts table (GarbageContact); the app runs no query on it yet.
 */
@Dao
interface GarbageContactDao
