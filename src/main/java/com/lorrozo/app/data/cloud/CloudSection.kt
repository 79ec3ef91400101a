/*
 * Serializable section record in which every field has a default, so keys missing from the input
 * decode to those defaults.
 */
package com.lorrozo.app.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudSection(
    val id: String? = null,
    val name: String = "",
    val defaultSoundKey: String = "bell1",
    val prayer: CloudPrayer? = null,
    val schedules: List<CloudSchedule> = emptyList(),
)
