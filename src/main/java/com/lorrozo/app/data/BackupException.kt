/*
 * Serializable record of one backup exception entry; the schedule index defaults to null when
 * omitted.
 */
package com.lorrozo.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class BackupException(
    val type: String,
    val name: String,
    val dateFrom: String,
    val dateTo: String,
    val overrideScheduleIndex: Int? = null,
)
