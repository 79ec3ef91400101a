/*
 * A serializable named schedule of events, with format defaulting to 1.
 */
package com.lorrozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleDto(
    val name: String,
    val events: List<EventDto>,
    val format: Int = 1,
)
