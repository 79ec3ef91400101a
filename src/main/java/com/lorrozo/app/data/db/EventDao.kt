/*
 * Reads and writes bell events, each tied to a schedule row. Every list query sorts by start
 * minute and comes as either a one-shot suspend call or a Flow that Room re-emits when the tables
 * it reads change. The active/enabled pair joins schedules, so it returns only enabled events
 * whose schedule is active.
 */
package com.lorrozo.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EventDao {
    /**
     * REPLACE deletes and reinserts any row with the same id, and the returned Long is the row id,
     * so an event with id 0 gets a newly generated id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: EventEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(events: List<EventEntity>)

    @Update
    suspend fun update(event: EventEntity)

    @Delete
    suspend fun delete(event: EventEntity)

    /**
     * Removes all events of one schedule; the foreign key's cascade does the same when the
     * schedule row itself is deleted.
     */
    @Query("DELETE FROM events WHERE scheduleId = :scheduleId")
    suspend fun deleteBySchedule(scheduleId: Long)

    @Query("SELECT * FROM events WHERE scheduleId = :scheduleId ORDER BY startMinuteOfDay")
    fun observeBySchedule(scheduleId: Long): Flow<List<EventEntity>>

    @Query("SELECT * FROM events WHERE scheduleId = :scheduleId ORDER BY startMinuteOfDay")
    suspend fun getBySchedule(scheduleId: Long): List<EventEntity>

    @Query("""
        SELECT e.* FROM events e
        JOIN schedules s ON e.scheduleId = s.id
        WHERE s.isActive = 1 AND e.enabled = 1
        ORDER BY e.startMinuteOfDay
    """)
    fun observeActiveEnabledEvents(): Flow<List<EventEntity>>

    @Query("""
        SELECT e.* FROM events e
        JOIN schedules s ON e.scheduleId = s.id
        WHERE s.isActive = 1 AND e.enabled = 1
        ORDER BY e.startMinuteOfDay
    """)
    suspend fun getActiveEnabledEvents(): List<EventEntity>

    @Query("SELECT * FROM events WHERE id = :id")
    suspend fun getById(id: Long): EventEntity?
}
