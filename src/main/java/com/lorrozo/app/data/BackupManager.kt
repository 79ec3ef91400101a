/*
 * Backs up the app's database tables and sound files into one ZIP stream, and restores them from
 * one. Export takes a single snapshot of each table and writes data.json first, followed by each
 * sound file under sounds/. Import stages sound files in the cache directory and decodes
 * data.json, with limits on entry count and size. It then checks the payload and replaces every
 * table's rows in one Room transaction. Only after that commit does it move the staged sounds into
 * filesDir/sounds, because the rows restored for them already point there.
 */
package com.lorrozo.app.data

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.lorrozo.app.data.db.AppDatabase
import com.lorrozo.app.data.db.EventEntity
import com.lorrozo.app.data.db.ExceptionEntity
import com.lorrozo.app.data.db.PrayerSettingsEntity
import com.lorrozo.app.data.db.RelayDeviceEntity
import com.lorrozo.app.data.db.ScheduleEntity
import com.lorrozo.app.data.db.SoundAssetEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * نسخ احتياطي واستعادة. ملف ZIP يحوي بيانات JSON + ملفات الأصوات.
 */
@Singleton
class BackupManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val db: AppDatabase,
) {
    /**
     * Pretty printing keeps data.json readable, and ignoreUnknownKeys lets import decode a
     * data.json that carries fields BackupPayload does not declare.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    /**
     * Each observeAll flow gives only its first emission, so the export is one snapshot per table
     * rather than a live stream.
     */
    suspend fun exportToUri(uri: Uri) = withContext(Dispatchers.IO) {
        val schedules = db.scheduleDao().observeAll().first()
        val sounds = db.soundAssetDao().observeAll().first()
        val relays = db.relayDeviceDao().observeAll().first()
        val exceptions = db.exceptionDao().observeAll().first()
        val prayer = db.prayerSettingsDao().get()

        // The order of this list fixes the schedule indexes that exceptions refer to in place of
        // database ids.
        val scheduleIds = schedules.map { it.id }
        val payload = BackupPayload(
            schedules = schedules.map { s ->
                val events = db.eventDao().getBySchedule(s.id)
                // Events are nested under their schedule and carry no schedule id, so import
                // rebuilds that link from the nesting alone.
                BackupSchedule(s.name, s.isActive, s.activeFrom, s.activeTo,
                    events.map { e -> EventDto(e.name, e.startMinuteOfDay, e.durationMin, e.daysOfWeek,
                        e.volume, e.enabled, e.sortOrder, e.soundKey) })
            },
            sounds = sounds.map { BackupSound(it.name, it.category, File(it.filePath).name, it.durationMs) },
            relays = relays.map { BackupRelay(it.name, it.protocol, it.address, it.topic,
                it.onCommand, it.offCommand, it.pulseSeconds) },
            exceptions = exceptions.map {
                // نحفظ فهرس الجدول لا الـID كي يبقى الربط صحيحاً بعد الاستعادة
                val idx = it.overrideScheduleId?.let { oid -> scheduleIds.indexOf(oid) }?.takeIf { i -> i >= 0 }
                // For example, schedule ids [7, 9, 12] with override 9 store index 1. An id not in
                // the list gives -1, which becomes null, so the exception is saved with no
                // override.
                BackupException(it.type, it.name, it.dateFrom, it.dateTo, idx)
            },
            prayer = prayer?.let {
                BackupPrayer(it.enabled, it.latitude, it.longitude, it.method,
                    it.adhanEnabledMask, it.adhanSoundKey, it.silenceAfterMin)
            },
        )

        // Mode "wt" truncates the target, so an older and longer file leaves no trailing bytes; a
        // null stream ends in IllegalStateException.
        context.contentResolver.openOutputStream(uri, "wt")?.use { os ->
            ZipOutputStream(os).use { zip ->
                zip.putNextEntry(ZipEntry("data.json"))
                zip.write(json.encodeToString(BackupPayload.serializer(), payload).toByteArray())
                zip.closeEntry()
                sounds.forEach { s ->
                    val f = File(s.filePath); if (!f.exists()) return@forEach
                    zip.putNextEntry(ZipEntry("sounds/${f.name}"))
                    FileInputStream(f).use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        } ?: throw IllegalStateException("cannot open $uri")
    }

    /**
     * The order is fixed: read the whole ZIP, check the payload, replace the rows in one
     * transaction, and move the sound files last.
     */
    suspend fun importFromUri(uri: Uri) = withContext(Dispatchers.IO) {
        val soundsDir = File(context.filesDir, "sounds").apply { mkdirs() }
        // Sounds are unpacked here first, so a failed import leaves the current sound files as
        // they are; they move into soundsDir only once the transaction has committed.
        val stagingDir = File(context.cacheDir, "restore").apply { deleteRecursively(); mkdirs() }
        var payload: BackupPayload? = null
        val restoredSoundFiles = mutableMapOf<String, File>()
        // These counters persist across entries, so the limits apply to the archive as a whole and
        // not to each entry.
        var entries = 0
        var extractedBytes = 0L

        context.contentResolver.openInputStream(uri)?.use { si ->
            ZipInputStream(si).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Every entry is counted, including directories and names that import ignores.
                    entries++
                    if (entries > MAX_ZIP_ENTRIES) throw IllegalStateException("backup has too many files")
                    if (entry.name == "data.json") {
                        // If the archive holds data.json more than once, the last copy replaces
                        // the earlier payload.
                        val data = readLimited(zip, MAX_JSON_BYTES).toString(Charsets.UTF_8)
                        // With the nullable serializer, a data.json that holds JSON null decodes
                        // to null and is then rejected as missing.
                        payload = json.decodeFromString(BackupPayload.serializer().nullable, data)
                    } else if (entry.name.startsWith("sounds/") && !entry.isDirectory) {
                        // Only the last path segment is kept, so nested folders under sounds/ are
                        // flattened into stagingDir. A later entry with the same name overwrites
                        // the earlier file and map entry.
                        val name = entry.name.removePrefix("sounds/").substringAfterLast('/')
                        // A bare sounds/ entry, or one whose last segment is empty, is skipped.
                        if (name.isNotBlank()) {
                            val target = File(stagingDir, name)
                            // The 500 MiB budget is shared by all sound entries: after 499 MiB,
                            // the next entry may add at most 1 MiB. Once the budget is used
                            // exactly, the next sound entry fails in copyLimited even if it is
                            // empty.
                            target.outputStream().use { extractedBytes += copyLimited(zip, it, MAX_EXTRACTED_BYTES - extractedBytes) }
                            restoredSoundFiles[name] = target
                        }
                    }
                    entry = zip.nextEntry
                }
            }
        } ?: throw IllegalStateException("cannot open $uri")

        // These checks run before the transaction, so a rejected backup leaves the database
        // untouched.
        val b = payload ?: throw IllegalStateException("data.json missing from backup")
        if (b.format != 1) throw IllegalArgumentException("unsupported backup format")
        // تحقق من كل الجداول قبل الاستبدال الذري داخل الـ transaction:
        // أي خطأ ⇒ rollback والبيانات القديمة تبقى كاملة.
        require(b.schedules.all { it.name.isNotBlank() }) { "backup contains an unnamed schedule" }

        db.withTransaction {
            db.scheduleDao().observeAll().first().forEach { db.scheduleDao().delete(it.id) }
            db.soundAssetDao().observeAll().first().forEach { db.soundAssetDao().delete(it.id) }
            db.relayDeviceDao().observeAll().first().forEach { db.relayDeviceDao().delete(it.id) }
            db.exceptionDao().observeAll().first().forEach { db.exceptionDao().delete(it.id) }

            val newScheduleIds = mutableListOf<Long>()
            for (s in b.schedules) {
                // Each schedule is inserted inactive, and exactly one is activated after all
                // inserts.
                val sid = db.scheduleDao().insert(ScheduleEntity(name = s.name, isActive = false,
                    activeFrom = s.activeFrom, activeTo = s.activeTo))
                db.eventDao().insertAll(s.events.map { e -> EventEntity(
                    scheduleId = sid, name = e.name, startMinuteOfDay = e.startMinuteOfDay,
                    durationMin = e.durationMin, daysOfWeek = e.daysOfWeek, volume = e.volume,
                    enabled = e.enabled, sortOrder = e.sortOrder, soundKey = e.soundKey) })
                // The new ids stay in backup order, so an exported index maps straight to the new
                // id.
                newScheduleIds.add(sid)
            }

            b.sounds.forEach { s ->
                val f = restoredSoundFiles[s.fileName] ?: return@forEach
                db.soundAssetDao().insert(SoundAssetEntity(name = s.name, category = s.category,
                    filePath = File(soundsDir, f.name).absolutePath, durationMs = s.durationMs))
            }
            b.relays.forEach { r -> db.relayDeviceDao().insert(RelayDeviceEntity(name = r.name, protocol = r.protocol,
                address = r.address, topic = r.topic, onCommand = r.onCommand, offCommand = r.offCommand,
                pulseSeconds = r.pulseSeconds)) }
            b.exceptions.forEach { e ->
                val overrideId = e.overrideScheduleIndex?.let { newScheduleIds.getOrNull(it) }
                db.exceptionDao().insert(ExceptionEntity(type = e.type, name = e.name,
                    dateFrom = e.dateFrom, dateTo = e.dateTo, overrideScheduleId = overrideId))
            }
            // When the backup has no prayer settings, the existing ones stay, because nothing
            // above deletes them.
            b.prayer?.let { p -> db.prayerSettingsDao().upsert(PrayerSettingsEntity(
                enabled = p.enabled, latitude = p.latitude, longitude = p.longitude, method = p.method,
                adhanEnabledMask = p.adhanEnabledMask, adhanSoundKey = p.adhanSoundKey,
                silenceAfterMin = p.silenceAfterMin)) }

            // فعّل الجدول الذي كان مفعلاً في النسخة، وإلا فأول جدول.
            val activeIndex = b.schedules.indexOfFirst { it.isActive }
            // indexOfFirst returns -1 when no schedule is active, getOrNull(-1) is null, and the
            // first schedule is used instead; with no schedules, nothing is activated.
            newScheduleIds.getOrNull(activeIndex)?.let { db.scheduleDao().activate(it) }
                ?: newScheduleIds.firstOrNull()?.let { db.scheduleDao().activate(it) }
        }
        // REPLACE_EXISTING overwrites any current sound file with the same name; every staged file
        // moves, including ones no restored row refers to.
        restoredSoundFiles.forEach { (name, f) -> Files.move(f.toPath(), File(soundsDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING) }
    }

    /**
     * The whole entry is held in memory, and the call fails once the entry exceeds limit bytes.
     */
    private fun readLimited(input: ZipInputStream, limit: Long): ByteArray =
        ByteArrayOutputStream().also { copyLimited(input, it, limit) }.toByteArray()

    /**
     * Returns the number of bytes copied. With remaining 100 and reads of 64 and 64, the total
     * reaches 128 on the second read and the call throws before writing those bytes.
     */
    private fun copyLimited(input: ZipInputStream, out: OutputStream, remaining: Long): Long {
        require(remaining > 0) { "backup exceeds size limit" }
        var total = 0L
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return total
            total += count
            check(total <= remaining) { "backup exceeds size limit" }
            out.write(buffer, 0, count)
        }
    }

    private companion object {
        const val MAX_JSON_BYTES = 10L * 1024 * 1024
        const val MAX_EXTRACTED_BYTES = 500L * 1024 * 1024
        /**
         * Limits on data.json size, total extracted sound bytes and the number of ZIP entries.
         */
        const val MAX_ZIP_ENTRIES = 1_000
    }
}
