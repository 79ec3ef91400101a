/*
 * Logs each planned bell firing and its outcome. observeRecent streams rows newest first, getAfter
 * pages forward by id, prune drops rows planned before a cutoff, and countFor counts rows for one
 * event and planned time.
 */
package com.lorrozo.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ExecutionLogDao {
    @Insert
    suspend fun insert(log: ExecutionLogEntity): Long

    @Query("SELECT * FROM execution_log ORDER BY id DESC LIMIT :limit")
    fun observeRecent(limit: Int = 200): Flow<List<ExecutionLogEntity>>

    /**
     * Rows come in ascending id order; passing the last id seen returns the next batch of up to
     * limit rows.
     */
    @Query("SELECT * FROM execution_log WHERE id > :afterId ORDER BY id LIMIT :limit")
    suspend fun getAfter(afterId: Long, limit: Int = 500): List<ExecutionLogEntity>

    @Query("DELETE FROM execution_log WHERE plannedAt < :before")
    suspend fun prune(before: Long)

    @Query("SELECT COUNT(*) FROM execution_log WHERE eventId = :eventId AND plannedAt = :plannedAt")
    suspend fun countFor(eventId: Long, plannedAt: Long): Int
}
