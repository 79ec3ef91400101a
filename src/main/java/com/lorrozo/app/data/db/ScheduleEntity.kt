/*
 * Room row for a named schedule with optional activeFrom and activeTo strings; createdAt defaults
 * to the time the object is built.
 */
package com.lorrozo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "schedules")
data class ScheduleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val isActive: Boolean = false,
    val activeFrom: String? = null,
    val activeTo: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
