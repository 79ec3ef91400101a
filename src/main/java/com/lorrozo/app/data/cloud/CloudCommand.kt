package com.lorrozo.app.data.cloud

/**
 * One server command. Fields after delayMin come from its optional payload object.
 */
data class CloudCommand(
    val id: Long,
    val type: String,
    val text: String,
    val delayMin: Int,
    /** Значение `tuyaDeviceId` из payload */
    val deviceId: String? = null,
    /** Значение `action` из payload */
    val action: String? = null,
    /** Значение `value` из payload, если оно задано */
    val value: Int? = null,
    /** Полный payload команды в виде JSON */
    val payloadJson: String = "{}",
)
