/*
 * Room queries for the relay_devices table: observeAll streams every row sorted by name and emits
 * again when the table changes, while the suspend methods read, write or delete one row by id.
 */
package com.lorrozo.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RelayDeviceDao {
    @Query("SELECT * FROM relay_devices ORDER BY name")
    fun observeAll(): Flow<List<RelayDeviceEntity>>

    @Query("SELECT * FROM relay_devices WHERE id = :id")
    suspend fun getById(id: Long): RelayDeviceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(device: RelayDeviceEntity): Long

    @Update
    suspend fun update(device: RelayDeviceEntity)

    @Query("DELETE FROM relay_devices WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Changes only lastSeenAt and leaves the other columns alone; an unknown id updates nothing.
     */
    @Query("UPDATE relay_devices SET lastSeenAt = :at WHERE id = :id")
    suspend fun touch(id: Long, at: Long)
}
