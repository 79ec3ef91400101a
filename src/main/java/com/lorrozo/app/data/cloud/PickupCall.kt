package com.lorrozo.app.data.cloud

/** A validated, display/speak-ready pickup call. */
data class PickupCall(
    val commandId: Long,
    val requestIds: List<String>,
    val text: String,
    val gate: String,
    val repeat: Int,
)
