/*
 * Room DAO for the tuya_devices table, offering a name-sorted Flow to observe, lookup by id, bulk
 * insert that replaces on conflict, pruning, clearing and a status update.
 */
package com.lorrozo.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TuyaDeviceDao {
    @Query("SELECT * FROM tuya_devices ORDER BY name COLLATE NOCASE")
    fun observeAll(): Flow<List<TuyaDeviceEntity>>

    @Query("SELECT * FROM tuya_devices WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): TuyaDeviceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(devices: List<TuyaDeviceEntity>)

    /**
     * Deletes every row whose id is not in ids, so running upsertAll and then this with the same
     * ids leaves exactly that set.
     */
    @Query("DELETE FROM tuya_devices WHERE id NOT IN (:ids)")
    suspend fun deleteNotIn(ids: List<String>)

    @Query("DELETE FROM tuya_devices")
    suspend fun clear()

    @Query("UPDATE tuya_devices SET online = :online, lastSeenAt = :at WHERE id = :id")
    suspend fun touch(id: String, online: Boolean, at: Long)
}
