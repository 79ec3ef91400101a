/*
 * One log row per event firing. plannedAt serves both pruning by age and the per-event lookup in
 * ExecutionLogDao.countFor.
 */
package com.lorrozo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "execution_log")
data class ExecutionLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventId: Long,
    val eventName: String,
    val plannedAt: Long,            // when it was supposed to fire
    val executedAt: Long? = null,   // when it actually fired
    val status: String,
    val error: String? = null       // error message, if any
)
