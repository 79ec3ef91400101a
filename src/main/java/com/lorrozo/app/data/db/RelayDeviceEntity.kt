/*
 * Room row for a relay device; an id of 0 lets Room generate the key on insert, and lastSeenAt
 * starts null.
 */
package com.lorrozo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "relay_devices")
data class RelayDeviceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val protocol: String,
    val address: String = "",
    val topic: String = "",
    val onCommand: String,
    val offCommand: String,
    val pulseSeconds: Int = 3,
    val lastSeenAt: Long? = null
)
