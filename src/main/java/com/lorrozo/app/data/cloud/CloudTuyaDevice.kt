package com.lorrozo.app.data.cloud

/**
 * One Tuya device as fetched from the cloud.
 */
data class CloudTuyaDevice(
    val id: String,
    val name: String,
    val category: String,
    val tuyaDeviceId: String,
    val localKey: String,
    val ip: String?,
    val protocolVersion: String,
    val dpMap: String,
    val sectionId: String?,
)
