/*
 * Room row for prayer settings; the id defaults to 1, so every row built without an explicit id
 * shares that one primary key.
 */
package com.lorrozo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "prayer_settings")
data class PrayerSettingsEntity(
    @PrimaryKey val id: Long = 1L,
    val enabled: Boolean = false,
    val latitude: Double = 21.3891,
    val longitude: Double = 39.8579,
    val method: String = "UMM_AL_QURA",
    val adhanEnabledMask: Int = 31,
    val adhanSoundKey: String = "bell2",
    val silenceAfterMin: Int = 10
)
