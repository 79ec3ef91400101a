package com.lorrozo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.File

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
) {
    /** The file is gone from disk (e.g. a backup restored without it); the library flags the row. */
    val needsAttention: Boolean get() = !File(filePath).exists()

    val attentionReason: String get() = if (needsAttention) "الملف غير موجود على الجهاز" else ""

    /** Imports and recordings are stored in the app's "sounds" folder; only those can be deleted. */
    val isUserUploadOrRecording: Boolean get() = File(filePath).parentFile?.name == "sounds"
}
