/*
 * Holds one scheduled event for serialization: its name, start minute of the day, optional
 * duration, days of week, sound and device actions.
 */
package com.lorrozo.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input, but name, startMinuteOfDay
 * and daysOfWeek must be present.
 */
@Serializable
data class EventDto(
    val name: String,
    val startMinuteOfDay: Int,
    val durationMin: Int? = null,
    val daysOfWeek: Int,
    val volume: Float = 1f,
    val enabled: Boolean = true,
    val sortOrder: Int = 0,
    val soundKey: String = "bell1",
    val deviceActions: List<DeviceActionDto> = emptyList()
)
