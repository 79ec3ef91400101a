/*
 * Holds prayer-time settings as one serializable value, with every field defaulted so a new record
 * starts disabled.
 */
package com.lorrozo.app.data.cloud

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, and adhanMask 0x1F sets the five lowest
 * bits.
 */
@Serializable
data class CloudPrayer(
    val enabled: Boolean = false,
    val latitude: Double = 21.3891,    // Default: Makkah
    val longitude: Double = 39.8579,
    val method: String = "UMM_AL_QURA",
    val adhanMask: Int = 0x1F,    // one bit per prayer
    val adhanSoundKey: String = "bell2",
    val silenceAfterMin: Int = 10
)
