/*
 * Round-trips the whole database and its sound files through BackupManager's zip export and
 * import, using a document Uri whose streams are served from a plain file. One test seeds a row of
 * each kind and exports, then alters every table before importing and checks that the exported
 * state comes back. The other feeds in an archive with no data.json and checks that the import
 * fails without touching the current rows or files.
 */
package com.lorrozo.app.data

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.data.db.EventEntity
import com.lorrozo.app.data.db.ExceptionEntity
import com.lorrozo.app.data.db.PrayerSettingsEntity
import com.lorrozo.app.data.db.RelayDeviceEntity
import com.lorrozo.app.data.db.ScheduleEntity
import com.lorrozo.app.data.db.SoundAssetEntity
import com.lorrozo.app.di.AppModule
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A document Uri, as the system file picker hands one out, backed by [file]. */
fun documentUri(context: Context, file: File): Uri = Uri.parse("content://documents/${file.name}").also { uri ->
    shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
    // Each open gets a fresh stream on the same file, so the zip that the export writes is what a
    // later import of the same Uri reads.
    shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A database built the way the app builds it, one per test and closed after it.
     */
    private val db = AppModule.provideDatabase(context)
    private val backup = BackupManager(context, db)

    @After fun close() = db.close()

    @Test fun exportThenImportRestoresEverything() = runBlocking {
        db.scheduleDao().insert(ScheduleEntity(name = "صباحي"))
        // The id returned by insert is kept: it is activated here, and the event and the exception
        // below point at it.
        val ramadan = db.scheduleDao().insert(ScheduleEntity(name = "رمضان"))
        db.scheduleDao().activate(ramadan)
        // 540 minutes is 9:00 (540 / 60 = 9), and the mask 0x1F sets five bits. Every one of these
        // fields is compared after the import.
        db.eventDao().insert(EventEntity(scheduleId = ramadan, name = "حصة 1", startMinuteOfDay = 540,
            durationMin = 35, daysOfWeek = 0x1F, volume = 0.5f, soundKey = "bell3"))
        // The asset's file holds three bytes. It is deleted before the import, so the restored
        // bytes can only come from the archive.
        val sound = File(context.filesDir, "sounds/call.wav").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        db.soundAssetDao().insert(SoundAssetEntity(name = "نداء", category = "general", filePath = sound.path, durationMs = 900))
        db.relayDeviceDao().insert(RelayDeviceEntity(name = "جرس الساحة", protocol = "HTTP", address = "http://relay.local/x",
            onCommand = "on", offCommand = "off", pulseSeconds = 5))
        db.exceptionDao().insert(ExceptionEntity(type = "SPECIAL_DAY", name = "يوم مفتوح", dateFrom = "2025-03-01",
            dateTo = "2025-03-02", overrideScheduleId = ramadan))
        db.prayerSettingsDao().upsert(PrayerSettingsEntity(enabled = true, latitude = 24.7, adhanEnabledMask = 5))
        val zip = documentUri(context, File(context.cacheDir, "backup.zip"))
        backup.exportToUri(zip)

        // Everything changes after the export: the import must bring the exported state back.
        db.scheduleDao().observeAll().first().forEach { db.scheduleDao().delete(it.id) }
        // A new active schedule: after the import, the active one must again be the exported
        // schedule, not this one.
        db.scheduleDao().insert(ScheduleEntity(name = "مؤقت", isActive = true))
        sound.delete()
        // An extra relay and disabled prayer settings, which the import has to overwrite rather
        // than merge with.
        db.relayDeviceDao().insert(RelayDeviceEntity(name = "زائد", protocol = "MQTT", onCommand = "1", offCommand = "0"))
        db.prayerSettingsDao().upsert(PrayerSettingsEntity(enabled = false))
        backup.importFromUri(zip)

        val schedules = db.scheduleDao().observeAll().first()
        // Only the two exported names remain. The temporary schedule is gone, so the import
        // replaces rows instead of adding to them.
        assertEquals(setOf("صباحي", "رمضان"), schedules.map { it.name }.toSet())
        val active = db.scheduleDao().getActive()!!
        assertEquals("رمضان", active.name)
        val event = db.eventDao().getBySchedule(active.id).single()
        assertEquals(listOf("حصة 1", 540, 35, 0x1F, 0.5f, "bell3"),
            listOf(event.name, event.startMinuteOfDay, event.durationMin, event.daysOfWeek, event.volume, event.soundKey))
        val restored = db.soundAssetDao().observeAll().first().single()
        assertEquals("نداء" to 900L, restored.name to restored.durationMs)
        // The path is read from the restored row, so the check holds wherever the import puts the
        // file.
        assertTrue(File(restored.filePath).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertEquals(listOf("جرس الساحة" to 5), db.relayDeviceDao().observeAll().first().map { it.name to it.pulseSeconds })
        // The exception follows its schedule to the schedule's new id.
        assertEquals(active.id, db.exceptionDao().observeAll().first().single().overrideScheduleId)
        val prayer = db.prayerSettingsDao().get()!!
        assertEquals(Triple(true, 24.7, 5), Triple(prayer.enabled, prayer.latitude, prayer.adhanEnabledMask))
    }

    /**
     * An archive with a sound entry but no data.json is refused before anything is replaced.
     */
    @Test fun backupWithoutDataLeavesCurrentDataAlone() = runBlocking {
        db.scheduleDao().insert(ScheduleEntity(name = "صباحي"))
        val sound = File(context.filesDir, "sounds/a.wav").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(7, 7)) }
        val file = File(context.cacheDir, "empty.zip")
        // The single entry has the same name as the existing file and holds one byte, 1, so an
        // overwrite would show.
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("sounds/a.wav")); it.write(1); it.closeEntry() }
        val failure = runCatching { backup.importFromUri(documentUri(context, file)) }.exceptionOrNull()
        assertEquals("data.json missing from backup", failure?.message)
        assertEquals(listOf("صباحي"), db.scheduleDao().observeAll().first().map { it.name })
        // The sound file of the same name that the current rows point at is left as it was.
        assertTrue(sound.readBytes().contentEquals(byteArrayOf(7, 7)))
    }
}
