package com.lorrozo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * durationMs stays 0 when no duration is supplied.
 */
@Entity(tableName = "sound_assets")
data class SoundAssetEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val category: String,
    val filePath: String,
    val durationMs: Long = 0,
    val createdAt: Long = System.currentTimeMillis()
)
