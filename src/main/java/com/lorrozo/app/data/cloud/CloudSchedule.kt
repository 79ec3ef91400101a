/*
 * Serializable shape of one cloud schedule and its events; every field but name has a default, so
 * a payload may leave the others out.
 */
package com.lorrozo.app.data.cloud

import com.lorrozo.app.data.EventDto
import kotlinx.serialization.Serializable

@Serializable
data class CloudSchedule(
    val name: String,
    val isActive: Boolean = false,
    val activeFrom: String? = null,
    val activeTo: String? = null,
    val events: List<EventDto> = emptyList(),
)
