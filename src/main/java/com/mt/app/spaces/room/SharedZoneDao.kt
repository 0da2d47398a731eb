package com.mt.app.spaces.room

import androidx.room.Dao

/**
 * Shared-zone files table (SharedZone); the app runs no query on it yet.
 */
@Dao
interface SharedZoneDao
