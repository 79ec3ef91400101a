/*
 * Serializable root of a backup, grouping its entry lists with a nullable prayer section; format
 * defaults to 1 when omitted.
 */
package com.lorrozo.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class BackupPayload(
    val format: Int = 1,
    val schedules: List<BackupSchedule>,
    val sounds: List<BackupSound>,
    val relays: List<BackupRelay>,
    val exceptions: List<BackupException>,
    val prayer: BackupPrayer?,
)
