/*
 * One exception period row; dateFrom and dateTo are ISO text so ExceptionDao.forDate can compare
 * them as strings.
 */
package com.lorrozo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "exceptions")
data class ExceptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val name: String,
    val dateFrom: String,       // ISO date
    val dateTo: String,         // ISO date
    val overrideScheduleId: Long? = null  // non-null = this period uses another schedule's events
)
