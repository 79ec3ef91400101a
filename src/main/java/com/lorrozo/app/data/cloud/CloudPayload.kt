/*
 * Serializable payload in which version field v defaults to 1 and both the section and schedule
 * lists default to empty.
 */
package com.lorrozo.app.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudPayload(
    val v: Int = 1,
    val sections: List<CloudSection> = emptyList(),
    val schedules: List<CloudSchedule> = emptyList()
)
