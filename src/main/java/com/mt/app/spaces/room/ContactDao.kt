package com.mt.app.spaces.room

import androidx.room.Dao

/**
 * Mail contacts table (Contact); the app runs no query on it yet.
 */
@Dao
interface ContactDao
