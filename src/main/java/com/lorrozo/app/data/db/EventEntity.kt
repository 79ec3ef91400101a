/*
 * One timed bell event owned by a schedule. Deleting that schedule cascades to its events, and the
 * scheduleId index serves that cascade and the per-schedule queries.
 */
package com.lorrozo.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "events",
    foreignKeys = [ForeignKey(
        entity = ScheduleEntity::class,
        parentColumns = ["id"],
        childColumns = ["scheduleId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("scheduleId")]
)
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val scheduleId: Long,
    val name: String,
    val startMinuteOfDay: Int,          // 0–1439
    val durationMin: Int? = null,
    val daysOfWeek: Int,                // bitmask of weekdays
    val volume: Float = 1.0f,
    val enabled: Boolean = true,
    val sortOrder: Int = 0,
    val soundKey: String = "bell1",
    val relayDeviceId: Long? = null,
    val relayMode: String? = null,
    val deviceActions: String? = null
)
