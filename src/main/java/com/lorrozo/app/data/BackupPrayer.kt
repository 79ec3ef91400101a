package com.lorrozo.app.data

import kotlinx.serialization.Serializable

/** Prayer config backup. */
@Serializable
internal data class BackupPrayer(
    val enabled: Boolean, val latitude: Double, val longitude: Double,
    val method: String, val adhanEnabledMask: Int, val adhanSoundKey: String,
    val silenceAfterMin: Int,
)
