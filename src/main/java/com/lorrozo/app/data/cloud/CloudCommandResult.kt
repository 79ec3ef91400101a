/*
 * Serializable record of a command's id, status text and an optional error, which defaults to
 * null.
 */
package com.lorrozo.app.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudCommandResult(
    val id: Long,
    val status: String,
    val error: String? = null
)
