/*
 * Room queries for the sound_assets table: observeAll streams rows ordered by category and then
 * name, and insert with REPLACE overwrites any row that has the same id, returning its row id.
 */
package com.lorrozo.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SoundAssetDao {
    @Query("SELECT * FROM sound_assets ORDER BY category, name")
    fun observeAll(): Flow<List<SoundAssetEntity>>

    @Query("SELECT * FROM sound_assets WHERE id = :id")
    suspend fun getById(id: Long): SoundAssetEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(asset: SoundAssetEntity): Long

    @Query("DELETE FROM sound_assets WHERE id = :id")
    suspend fun delete(id: Long)
}
