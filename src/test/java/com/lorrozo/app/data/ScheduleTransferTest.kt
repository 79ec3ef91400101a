/*
 * Exports one schedule with its events to a JSON document behind a picker-style Uri and imports it
 * back as a separate schedule. It also checks that imported values are clamped into range.
 */
package com.lorrozo.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.data.db.EventEntity
import com.lorrozo.app.di.AppModule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScheduleTransferTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppModule.provideDatabase(context)
    private val repository = ScheduleRepository(AppModule.provideScheduleDao(db), AppModule.provideEventDao(db),
        AppModule.provideExceptionDao(db))
    private val transfer = ScheduleTransfer(context, repository)
    private val file = File(context.cacheDir, "schedule.json")
    /**
     * The same file backs both writing and reading, so the export and the import meet on one Uri.
     */
    private val uri = documentUri(context, file)

    @After fun close() = db.close()

    @Test fun exportThenImportRoundTrips() = runBlocking {
        val id = repository.createSchedule("الفترة الصباحية")
        repository.activateSchedule(id)
        // The device actions are stored as the string that encodeActions makes, and they must come
        // back equal.
        repository.upsertEvent(EventEntity(scheduleId = id, name = "حصة 1", startMinuteOfDay = 450, durationMin = 45,
            daysOfWeek = 0x1F, volume = 0.6f, sortOrder = 1, soundKey = "bell4",
            deviceActions = encodeActions(listOf(DeviceActionDto("light-1", "on")))))
        repository.upsertEvent(EventEntity(scheduleId = id, name = "انصراف", startMinuteOfDay = 780, daysOfWeek = 0x1F,
            enabled = false, sortOrder = 2))
        transfer.exportToUri(id, uri)
        val copy = transfer.importFromUri(uri)

        // A new schedule, never the active one, with the same events.
        val imported = repository.getSchedule(copy)!!
        assertEquals("الفترة الصباحية", imported.name)
        assertFalse(imported.isActive || copy == id)
        // The copy gets new ids and its own schedule id, so both are zeroed before comparing;
        // every other field must match, in the order getEvents returns.
        fun List<EventEntity>.plain() = map { it.copy(id = 0, scheduleId = 0) }
        assertEquals(repository.getEvents(id).plain(), repository.getEvents(copy).plain())
    }

    @Test fun importClampsOutOfRangeValues() = runBlocking {
        // Each value lies past its limit: 1500 against the day's last minute, 1439; a mask of 255
        // against the seven bits of 0x7F; and a volume of 1.5 against 1.
        file.writeText("""{"name":"x","events":[{"name":"e","startMinuteOfDay":1500,"daysOfWeek":255,"volume":1.5}]}""")
        val e = repository.getEvents(transfer.importFromUri(uri)).single()
        assertEquals(Triple(1439, 0x7F, 1f), Triple(e.startMinuteOfDay, e.daysOfWeek, e.volume))
    }
}
