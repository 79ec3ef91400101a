package com.lorrozo.app.data.cloud

/**
 * What one sync returned. configVersion and configPayload are null when the server sent no new
 * config; license is null when it sent no token.
 */
data class SyncResult(
    val schoolName: String,
    val plan: String,
    val subscriptionUntil: String?,
    val active: Boolean,
    val schoolId: String?,
    val sectionId: String?,
    val configVersion: Int?,
    /** The packed config ([CloudPayload]) as JSON text. */
    val configPayload: String?,
    val commands: List<CloudCommand>,
    val tuyaDevices: List<CloudTuyaDevice>,
    val license: String?,
    val sounds: List<CloudSoundUrl>,
)
