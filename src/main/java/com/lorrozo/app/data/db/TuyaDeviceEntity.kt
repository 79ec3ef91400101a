package com.lorrozo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * جهاز Tuya مع خريطة DPs.
 * [dpMap] = خريطة DPs بصيغة JSON.
 */
@Entity(tableName = "tuya_devices")
data class TuyaDeviceEntity(
    @PrimaryKey val id: String,
    val name: String,
    val category: String,
    val tuyaDeviceId: String,
    val localKey: String,
    val ip: String? = null,
    val protocolVersion: String = "3.3",
    val dpMap: String = "{}",

    /** ربط اختياري بقسم. */
    val sectionId: String? = null,

    val online: Boolean = false,
    val lastSeenAt: Long? = null
)
