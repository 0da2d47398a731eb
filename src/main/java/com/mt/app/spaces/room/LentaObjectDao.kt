package com.mt.app.spaces.room

import androidx.room.Dao

/**
 * Feed records table (LentaObject); the app runs no query on it yet.
 */
@Dao
interface LentaObjectDao
