/*
 * Serializable record of a named schedule, its active flag and events; absent activeFrom or
 * activeTo decode as null.
 */
package com.lorrozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BackupSchedule(
    val name: String,
    val isActive: Boolean,
    val activeFrom: String? = null,
    val activeTo: String? = null,
    val events: List<EventDto>
)
