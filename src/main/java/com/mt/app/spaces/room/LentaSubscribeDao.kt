package com.mt.app.spaces.room

import androidx.room.Dao

/**
 * Feed subscriptions (LentaGR); the app runs no query on them yet.
 */
@Dao
interface LentaSubscribeDao
