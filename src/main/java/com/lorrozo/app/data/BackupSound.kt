/*
 * Serializable record of a sound: name, category, file name and duration in milliseconds.
 */
package com.lorrozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BackupSound(
    val name: String,
    val category: String,
    val fileName: String,
    val durationMs: Long
)
