/*
 * The prayer settings table is read as a single row with id 1. observe and get return only that
 * row, or null before it exists, while upsert replaces any row with the same id.
 */
package com.lorrozo.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PrayerSettingsDao {
    @Query("SELECT * FROM prayer_settings WHERE id = 1")
    fun observe(): Flow<PrayerSettingsEntity?>

    @Query("SELECT * FROM prayer_settings WHERE id = 1")
    suspend fun get(): PrayerSettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(settings: PrayerSettingsEntity)
}
