package com.lorrozo.app.data

import kotlinx.serialization.Serializable

/** Relay backup. */
@Serializable
internal data class BackupRelay(
    val name: String, val protocol: String, val address: String, val topic: String,
    val onCommand: String, val offCommand: String, val pulseSeconds: Int,
)
