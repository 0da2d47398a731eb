package com.mt.app.spaces.room

import androidx.room.Dao

/**
 * Mail messages table (Message); the app runs no query on it yet.
 */
@Dao
interface MessageDao
