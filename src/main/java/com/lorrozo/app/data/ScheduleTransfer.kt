/*
 * Reads a schedule and its events through the repository, maps them to DTOs and writes them as
 * pretty-printed UTF-8 JSON to a content URI. Import reverses that path, clamping and masking
 * fields before passing the schedule and its events to the repository in one call. Device actions
 * are held as a JSON string on entities and as a list on DTOs, and the two top-level helpers
 * convert between them. Both transfer methods run on the IO dispatcher and throw
 * IllegalStateException when the schedule or stream cannot be obtained.
 */
package com.lorrozo.app.data

import android.content.Context
import android.net.Uri
import com.lorrozo.app.data.db.EventEntity
import com.lorrozo.app.data.db.ScheduleEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Export/import a schedule as a JSON file. Sound files themselves are not
 * exported; events only carry the key of the sound they reference.
 */
@Singleton
class ScheduleTransfer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: ScheduleRepository,
) {
    /**
     * ignoreUnknownKeys lets files with extra fields still import.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    suspend fun exportToUri(scheduleId: Long, uri: Uri) = withContext(Dispatchers.IO) {
        val schedule = repository.getSchedule(scheduleId) ?: error("schedule not found")
        // A stored action string that is corrupt decodes to an empty list, so export does not fail
        // on it.
        val events = repository.getEvents(scheduleId).map {
            EventDto(
                name = it.name, startMinuteOfDay = it.startMinuteOfDay,
                durationMin = it.durationMin, daysOfWeek = it.daysOfWeek, volume = it.volume,
                enabled = it.enabled, sortOrder = it.sortOrder, soundKey = it.soundKey,
                deviceActions = decodeActions(it.deviceActions)
            )
        }
        val dto = ScheduleDto(name = schedule.name, events = events)
        // Mode "wt" truncates the target, so a shorter export leaves no trailing bytes of an older
        // file.
        context.contentResolver.openOutputStream(uri, "wt")?.use {
            it.write(json.encodeToString(ScheduleDto.serializer(), dto).toByteArray(Charsets.UTF_8))
        } ?: error("cannot open $uri")
    }

    suspend fun importFromUri(uri: Uri): Long = withContext(Dispatchers.IO) {
        val text = context.contentResolver.openInputStream(uri)?.use {
            it.readBytes().toString(Charsets.UTF_8)
        } ?: error("cannot open $uri")
        val parsed = json.decodeFromString(ScheduleDto.serializer(), text)
        val schedule = ScheduleEntity(name = parsed.name)
        val events = parsed.events.map {
            // The start minute is clamped to 0..1439 (1500 becomes 1439), only the low seven bits
            // of daysOfWeek are kept (0xFF becomes 0x7F), and volume is clamped to 0..1.
            EventEntity(
                scheduleId = 0L,
                name = it.name,
                startMinuteOfDay = it.startMinuteOfDay.coerceIn(0, 23 * 60 + 59),
                durationMin = it.durationMin,
                daysOfWeek = it.daysOfWeek and 0x7F,
                volume = it.volume.coerceIn(0f, 1f),
                enabled = it.enabled,
                sortOrder = it.sortOrder,
                soundKey = it.soundKey,
                deviceActions = encodeActions(it.deviceActions),
            )
        }
        // The Long returned by importSchedule is this method's result.
        repository.importSchedule(schedule, events)
    }
}

/**
 * This instance has no prettyPrint, so stored action strings stay compact.
 */
private val actionsJson = Json { ignoreUnknownKeys = true }

/** Encode actions as the stored JSON string (null when there are none). */
fun encodeActions(list: List<DeviceActionDto>): String? =
    if (list.isEmpty()) null else actionsJson.encodeToString(list)

/** Decode the stored JSON string into actions; empty when absent or corrupt. */
fun decodeActions(json: String?): List<DeviceActionDto> =
    json?.let { runCatching { actionsJson.decodeFromString<List<DeviceActionDto>>(it) }.getOrNull() }
        ?: emptyList()
