/*
 * Serializable payload carrying a device id, an action string and an optional integer value.
 */
package com.lorrozo.app.data

import kotlinx.serialization.Serializable

/**
 * value defaults to null, so callers may leave it out.
 */
@Serializable
data class DeviceActionDto(
    val tuyaDeviceId: String,
    val action: String,
    val value: Int? = null,
)
