/*
 * Room queries for the schedules table: rows are listed by name or fetched by id, and getActive
 * and observeActive return one row with isActive set, or null if there is none. Schedules are
 * switched through activate, which keeps at most one row flagged.
 */
package com.lorrozo.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ScheduleDao {
    @Query("SELECT * FROM schedules ORDER BY name")
    fun observeAll(): Flow<List<ScheduleEntity>>

    @Query("SELECT * FROM schedules WHERE id = :id")
    suspend fun getById(id: Long): ScheduleEntity?

    @Query("SELECT * FROM schedules WHERE isActive = 1 LIMIT 1")
    suspend fun getActive(): ScheduleEntity?

    @Query("SELECT * FROM schedules WHERE isActive = 1 LIMIT 1")
    fun observeActive(): Flow<ScheduleEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(schedule: ScheduleEntity): Long

    @Update
    suspend fun update(schedule: ScheduleEntity)

    @Query("DELETE FROM schedules WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("UPDATE schedules SET isActive = 0")
    suspend fun deactivateAll()

    @Query("UPDATE schedules SET isActive = 1 WHERE id = :id")
    suspend fun setActive(id: Long)

    /**
     * Both updates run in one transaction, clearing every flag before setting the chosen one, so
     * no reader sees two active rows; an unknown id leaves no row active.
     */
    @Transaction
    suspend fun activate(id: Long) {
        deactivateAll()
        setActive(id)
    }

    @Query("SELECT COUNT(*) FROM schedules")
    suspend fun count(): Int
}
