package com.lorrozo.app.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored. An empty list is stored as null, and null or unparsable text decodes
 * to an empty list.
 */
private val actionsJson = Json { ignoreUnknownKeys = true }

/** Encode actions as the stored JSON string (null when there are none). */
fun encodeActions(list: List<DeviceActionDto>): String? =
    if (list.isEmpty()) null else actionsJson.encodeToString(list)

/** Decode the stored JSON string into actions; empty when absent or corrupt. */
fun decodeActions(json: String?): List<DeviceActionDto> =
    json?.let { runCatching { actionsJson.decodeFromString<List<DeviceActionDto>>(it) }.getOrNull() }
        ?: emptyList()
