/*
 * Stores date ranges that alter the normal timetable. Dates are ISO text, so SQL string comparison
 * orders them as calendar dates.
 */
package com.lorrozo.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ExceptionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(exception: ExceptionEntity): Long

    @Query("DELETE FROM exceptions WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM exceptions ORDER BY dateFrom")
    fun observeAll(): Flow<List<ExceptionEntity>>

    /**
     * Both ends are inclusive, so a one-day exception with dateFrom equal to dateTo still matches,
     * and the newest ids come first.
     */
    @Query("""
        SELECT * FROM exceptions
        WHERE dateFrom <= :isoDate AND dateTo >= :isoDate
        ORDER BY id DESC
    """)
    suspend fun forDate(isoDate: String): List<ExceptionEntity>
}
