package com.lorrozo.app.data.cloud

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import android.os.Build
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.room.withTransaction
import com.lorrozo.app.announce.Announcement
import com.lorrozo.app.announce.AnnouncementKind
import com.lorrozo.app.announce.AnnouncementQueue
import com.lorrozo.app.audio.SoundKeyResolver
import com.lorrozo.app.data.EventDto
import com.lorrozo.app.data.encodeActions
import com.lorrozo.app.data.db.AppDatabase
import com.lorrozo.app.data.db.EventEntity
import com.lorrozo.app.data.db.ExecutionLogDao
import com.lorrozo.app.data.db.PrayerSettingsEntity
import com.lorrozo.app.data.db.ScheduleEntity
import com.lorrozo.app.data.db.TuyaDeviceDao
import com.lorrozo.app.data.db.TuyaDeviceEntity
import com.lorrozo.app.license.LicenseKeys
import com.lorrozo.app.license.LicensePolicy
import com.lorrozo.app.license.LicenseStatus
import com.lorrozo.app.license.LicenseVerifier
import com.lorrozo.app.service.SchedulerService
import com.lorrozo.app.service.TuyaController
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer

/**
 * A single DataStore instance for the "cloud" file, shared across all Context receivers.
 */
private val Context.cloudStore: DataStore<Preferences> by preferencesDataStore(name = "cloud")

/**
 * The school-cloud client. Links the standalone Bell to a school (a one-time activation code →
 * a device key), then runs sync: pushes the unsynced tail of the execution log + the
 * command-result queue, pulls the packed config, applies it through the same entities the bell
 * engine reads, and executes the cloud commands (bell now / Tuya / announce / pickup call).
 */
@Singleton
class CloudRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: CloudApi,
    private val db: AppDatabase,
    private val logDao: ExecutionLogDao,
    private val tuyaDeviceDao: TuyaDeviceDao,
    private val tuyaController: TuyaController,
    private val soundKeyResolver: SoundKeyResolver,
    private val announcementQueue: AnnouncementQueue,
) {
    /**
     * Fields the server adds are ignored instead of failing the decode.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    internal object Keys {
        val SERVER_URL = stringPreferencesKey("server_url")
        val DEVICE_KEY = stringPreferencesKey("device_key")
        val SCHOOL_ID = stringPreferencesKey("school_id")
        val SCHOOL_NAME = stringPreferencesKey("school_name")
        val PLAN = stringPreferencesKey("plan")
        val SUBSCRIPTION_UNTIL = stringPreferencesKey("subscription_until")
        val CONFIG_VERSION = intPreferencesKey("config_version")
        val LAST_SYNC_AT = longPreferencesKey("last_sync_at")
        val LAST_PUSHED_LOG_ID = longPreferencesKey("last_pushed_log_id")
        val PENDING_COMMAND_RESULTS = stringPreferencesKey("pending_command_results")
        val LAST_ERROR = stringPreferencesKey("last_error")
        val SECTION_ID = stringPreferencesKey("section_id")
        val SECTION_NAME = stringPreferencesKey("section_name")
        val SECTION_DEFAULT_SOUND = stringPreferencesKey("section_default_sound")
        val LAST_PAYLOAD = stringPreferencesKey("last_payload")
        val LICENSE = stringPreferencesKey("license_token")
        val LICENSE_BOOTSTRAP_SINCE = longPreferencesKey("license_bootstrap_since")
        val TRUSTED_NOW = longPreferencesKey("license_trusted_now")
        val LAST_SOUNDS_AT = longPreferencesKey("last_sounds_at")
    }

    val state: Flow<CloudState> = CloudStateFlow(context.cloudStore.data)

    /**
     * Last known license decision. It is recomputed with a monotonic trusted clock, so reverting the
     * device clock below the last good observed time cannot make an old license unlock.
     */
    val licenseState: Flow<LicenseStatus> = LicensePairFlow(context.cloudStore.data)
        .distinctUntilChanged()
        .let { keys -> combine(keys, flow { LicenseStateFlowBlock()(this) }) { _, _ -> licenseStatus() } }
        .distinctUntilChanged()

    suspend fun isLinked(): Boolean = state.first().linked

    suspend fun licenseStatus(): LicenseStatus {
        val prefs = context.cloudStore.data.first()
        val deviceKey = prefs[Keys.DEVICE_KEY]
        val token = prefs[Keys.LICENSE]
        // The wall clock is never trusted below the highest time seen before, so setting the
        // device clock back cannot move license evaluation into the past.
        val observed = maxOf(System.currentTimeMillis(), prefs[Keys.TRUSTED_NOW] ?: 0L)
        val bootstrap = prefs[Keys.LICENSE_BOOTSTRAP_SINCE]
            ?: if (!deviceKey.isNullOrBlank() && token.isNullOrBlank()) observed else null
        val status = LicensePolicy.evaluate(
            token = token,
            publicKey = LicenseKeys.publicKey,
            deviceKey = deviceKey,
            now = observed,
            bootstrapSince = bootstrap,
        )
        // The trusted clock never falls below the issue time of the evaluated license.
        val licenseObservation = when (status) {
            is LicenseStatus.Valid -> status.license.issuedAtMillis
            is LicenseStatus.Grace -> status.license?.issuedAtMillis ?: 0L
            is LicenseStatus.Locked -> 0L
        }
        // Raising the trusted clock to the license's issue time means a token issued later than
        // the local clock pushes the clock forward, never back.
        val trusted = maxOf(observed, licenseObservation)
        // Writing only on change avoids a DataStore edit on every evaluation when nothing moved.
        if (trusted != prefs[Keys.TRUSTED_NOW] || bootstrap != prefs[Keys.LICENSE_BOOTSTRAP_SINCE])
            // A stored bootstrap start is only ever added here, never cleared; only unlink
            // removes it.
            context.cloudStore.edit(LicenseStatusEditBlock(trusted, bootstrap))
        return status
    }

    internal fun storeLicense(
        p: MutablePreferences,
        license: String?,
    ) {
        // Only a token that parses against the bundled public key replaces the stored one; a null
        // or invalid token leaves the previous license in place.
        if (license != null && LicenseVerifier.parse(license, LicenseKeys.publicKey) != null)
            p[Keys.LICENSE] = license
    }

    /**
     * A blank stored URL is treated as unset.
     */
    suspend fun serverUrl(): String? = context.cloudStore.data.first()[Keys.SERVER_URL]?.ifBlank { null }

    /** The linked device's key (the `x-device-key` of cloud calls); null when unlinked. */
    suspend fun deviceKey(): String? = context.cloudStore.data.first()[Keys.DEVICE_KEY]?.ifBlank { null }

    /**
     * Null unless both the server URL and the school id are present and non-blank.
     */
    suspend fun realtimeTarget(): Pair<String, String>? = context.cloudStore.data.first().let { prefs ->
        val server = prefs[Keys.SERVER_URL]?.ifBlank { null } ?: return@let null
        val school = prefs[Keys.SCHOOL_ID]?.ifBlank { null } ?: return@let null
        server to school
    }

    suspend fun activate(serverUrl: String, code: String) {
        val activation = api.activate(
            baseUrl = serverUrl,
            code = code,
            deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
            appVersion = appVersion(),
        )
        context.cloudStore.edit(ActivateEditBlock(serverUrl, activation, this))
        // A failed first sync does not undo the link; the linked state is already stored and a
        // failed request records its error.
        runCatching { syncNow() }
    }

    suspend fun unlink() {
        // Clears every key but the trusted clock, including the log cursor, so a later link pushes the log from id 0
        // again.
        context.cloudStore.edit(UnlinkClearer())
    }

    /** The full cloud cycle: push tail → pull → apply → execute → report. Throws on failure. */
    suspend fun syncNow() {
        val prefs = context.cloudStore.data.first()
        // An unlinked device throws before any request, without recording an error.
        val serverUrl = prefs[Keys.SERVER_URL] ?: error("not linked")
        val deviceKey = prefs[Keys.DEVICE_KEY] ?: error("not linked")

        val lastPushed = prefs[Keys.LAST_PUSHED_LOG_ID] ?: 0L
        val logBatch = logDao.getAfter(lastPushed)
        // Undecodable pending results are treated as none, so nothing is resent from them.
        val commandResults = prefs[Keys.PENDING_COMMAND_RESULTS]?.let {
            runCatching { json.decodeFromString<List<CloudCommandResult>>(it) }.getOrDefault(emptyList())
        } ?: emptyList()

        // Ask for a fresh signed sound-URL set at most every 6 h.
        val wantSounds = System.currentTimeMillis() - (prefs[Keys.LAST_SOUNDS_AT] ?: 0L) > SOUNDS_REFRESH_MS

        val sync = try {
            api.sync(
                baseUrl = serverUrl, deviceKey = deviceKey,
                configVersion = prefs[Keys.CONFIG_VERSION] ?: 0,
                appVersion = appVersion(),
                logs = logBatch, commandResults = commandResults,
                wantSounds = wantSounds,
            )
        } catch (e: Exception) {
            // The error is recorded and rethrown without touching the cursor or pending results,
            // so the same batch is retried on the next sync.
            context.cloudStore.edit(SyncNowErrorRecorder(e))
            throw e
        }

        // Mirror the school's Tuya devices locally so the event editor can pick them.
        runCatching {
            val mirrored = sync.tuyaDevices.map {
                TuyaDeviceEntity(
                    id = it.id, name = it.name, category = it.category,
                    tuyaDeviceId = it.tuyaDeviceId, localKey = it.localKey, ip = it.ip,
                    protocolVersion = it.protocolVersion, dpMap = it.dpMap, sectionId = it.sectionId,
                )
            }
            // An empty list clears the mirror; otherwise upsert, then prune devices no longer listed.
            if (mirrored.isEmpty()) tuyaDeviceDao.clear()
            else {
                tuyaDeviceDao.upsertAll(mirrored)
                tuyaDeviceDao.deleteNotIn(mirrored.map { it.id })
            }
        }

        // Stage any fresh signed sound URLs to local files; failures are ignored.
        if (sync.sounds.isNotEmpty()) {
            runCatching { soundKeyResolver.prefetch(sync.sounds.map { it.url to it.signedUrl }) }
        }

        // Apply config when the server sent one, or when the section changed and a cached payload exists.
        val payloadJson = sync.configPayload ?: prefs[Keys.LAST_PAYLOAD]

        var activeSectionName = prefs[Keys.SECTION_NAME] ?: ""
        var activeDefaultSound = prefs[Keys.SECTION_DEFAULT_SOUND] ?: "bell1"

        // With no new payload, the cached one is reapplied only when the section changed;
        // otherwise local schedules and the kept section name and sound stay untouched.
        if (payloadJson != null && (sync.configPayload != null || sync.sectionId != prefs[Keys.SECTION_ID])) {
            // A payload that fails to decode throws out of the sync before the final edit, so the
            // log cursor and pending results stay put and are resent next time; the Tuya mirror
            // has already been updated by then.
            val packed = json.decodeFromString<CloudPayload>(payloadJson)
            val applied = applyConfig(packed, sync.sectionId)
            activeDefaultSound = applied.first
            activeSectionName = applied.second
        }

        // Execute commands, keeping a receipt for each (a queued pickup call yields none).
        val results = sync.commands.mapNotNull { cmd ->
            try {
                when (cmd.type) {
                    "bell" -> {
                        // The bell rings with the active section's default sound.
                        SchedulerService.start(context, SchedulerService.ACTION_BELL_NOW) {
                            putExtra(SchedulerService.EXTRA_SOUND_KEY, activeDefaultSound)
                        }
                        // ACCEPTED means only that the request was handed to the service.
                        CloudCommandResult(cmd.id, CommandResults.ACCEPTED)
                    }
                    "announce" -> if (!cmd.text.isNullOrBlank()) {
                        SchedulerService.start(context, SchedulerService.ACTION_ANNOUNCE_TTS) {
                            putExtra(SchedulerService.EXTRA_TEXT, cmd.text)
                            putExtra(SchedulerService.EXTRA_DELAY_MIN, cmd.delayMin)
                        }
                        CloudCommandResult(cmd.id, CommandResults.ACCEPTED)
                    } else CommandResults.error(cmd.id, "announcement text missing")
                    "device" -> executeDeviceCommand(cmd)
                    PickupCallParser.TYPE -> queuePickupCall(cmd)
                    else -> CommandResults.error(cmd.id, "unsupported command")
                }
            } catch (problem: Throwable) {
                CommandResults.error(cmd.id, problem.message ?: "command handoff failed")
            }
        }

        // The server accepted the logs and results: advance the cursor, replace the sent results
        // with the new receipts, and record the sync.
        context.cloudStore.edit(SyncNowEditBlock(sync, activeDefaultSound, activeSectionName, logBatch, this,
            commandResults, results, wantSounds))
    }

    /**
     * Validate a cloud pickup request and queue it as an announcement. Returns null once queued;
     * an invalid request or a non-operational license yields an error receipt instead.
     */
    private suspend fun queuePickupCall(cmd: CloudCommand): CloudCommandResult? {
        val call = when (val parsed = PickupCallParser.parse(cmd.id, cmd.payloadJson)) {
            is PickupCallParser.Parsed.Invalid -> return parsed.result
            is PickupCallParser.Parsed.Ok -> parsed.call
        }
        // A failure while evaluating the license counts as not entitled.
        val entitled = runCatching { licenseStatus().operational }.getOrDefault(false)
        if (!entitled) return CommandResults.licenseLocked(cmd.id)

        announcementQueue.enqueue(Announcement(
            text = call.text, kind = AnnouncementKind.PICKUP, commandId = cmd.id, repeat = call.repeat))
        return null
    }

    /**
     * Append a result to the pending queue in one DataStore read-modify-write, keeping only the
     * most recent [MAX_PENDING_COMMAND_RESULTS] entries.
     */
    suspend fun reportCommandResult(result: CloudCommandResult) {
        context.cloudStore.edit {
            // Keeps the newest entries: with 100 already queued, adding one drops the oldest.
            val retained = (decodeResults(it[Keys.PENDING_COMMAND_RESULTS]) + result)
                .takeLast(MAX_PENDING_COMMAND_RESULTS)
            it[Keys.PENDING_COMMAND_RESULTS] =
                json.encodeToString(ListSerializer(CloudCommandResult.serializer()), retained)
        }
    }

    // Missing or undecodable content yields an empty list.
    internal fun decodeResults(raw: String?): List<CloudCommandResult> = runCatching {
        raw?.let { json.decodeFromString<List<CloudCommandResult>>(it) }.orEmpty()
    }.getOrDefault(emptyList())

    /** Resolve the target device from the local mirror and drive it through the Tuya controller. */
    private suspend fun executeDeviceCommand(cmd: CloudCommand): CloudCommandResult {
        // A missing field or an unknown device yields an error receipt without calling the
        // controller.
        val deviceId = cmd.deviceId ?: return CommandResults.error(cmd.id, "device id missing")
        val action = cmd.action ?: return CommandResults.error(cmd.id, "action missing")
        val device = tuyaDeviceDao.getById(deviceId) ?: return CommandResults.error(cmd.id, "device not found")
        // For "set", a missing value means position 0 on curtains and brightness 100 on other
        // devices.
        val result: Result<Unit> = when (action) {
            "on" -> tuyaController.light(device, true)
            "off" -> tuyaController.light(device, false)
            "set" -> if (device.category == "curtain") tuyaController.curtainPosition(device, cmd.value ?: 0)
                     else tuyaController.brightness(device, cmd.value ?: 100)
            "open", "stop", "close" -> tuyaController.curtain(device, action)
            "test" -> tuyaController.test(device)
            else -> Result.failure(IllegalArgumentException("unknown action $action"))
        }
        return result.fold(
            onSuccess = { CloudCommandResult(cmd.id, CommandResults.ACCEPTED) },
            onFailure = { CommandResults.error(cmd.id, it.message ?: "tuya error") },
        )
    }

    /**
     * Replace all local schedules with those of the effective sections (the given section, or all
     * sections when none matches) and apply their prayer settings to the id=1 row, all in one Room
     * transaction. Returns Pair(defaultSoundKey, sectionName) for state persistence.
     */
    private suspend fun applyConfig(p: CloudPayload, sectionId: String?): Pair<String, String> {
        // A payload without sections gets one synthesized from its top-level schedules.
        val sections: List<CloudSection> = p.sections.ifEmpty {
            listOf(CloudSection(id = null, name = "عام", defaultSoundKey = "bell1", schedules = p.schedules))
        }
        if (sections.isEmpty()) return "bell1" to ""
        // A null section id, or one no section matches, selects all sections.
        val effective = sections.filter { sectionId == null || it.id == sectionId }.ifEmpty { sections }
        val defaultSound = effective.firstOrNull()?.defaultSoundKey ?: "bell1"
        val sectionName = if (effective.size == 1) effective.first().name else "كل الأقسام"

        // The first effective section carrying prayer settings wins; with none, the existing
        // prayer row is left unchanged.
        val prayerEntity = effective.firstNotNullOfOrNull { it.prayer }?.let { pr ->
            PrayerSettingsEntity(
                id = 1, enabled = pr.enabled, latitude = pr.latitude, longitude = pr.longitude,
                method = pr.method, adhanEnabledMask = pr.adhanMask, adhanSoundKey = pr.adhanSoundKey,
                silenceAfterMin = pr.silenceAfterMin,
            )
        }

        // Deleting and reinserting inside one transaction means a failure rolls back to the
        // previous schedules instead of leaving them half replaced.
        db.withTransaction {
            // Every existing local schedule is replaced.
            db.scheduleDao().observeAll().first().forEach { db.scheduleDao().delete(it.id) }
            if (effective.size == 1) {
                val section = effective.first()
                var firstId: Long? = null
                var activated = false
                section.schedules.forEach { sc ->
                    val schedId = db.scheduleDao().insert(ScheduleEntity(
                        name = sc.name, activeFrom = sc.activeFrom, activeTo = sc.activeTo,
                    ))
                    db.eventDao().insertAll(sc.events.map { it.toEntity(schedId, section.defaultSoundKey) })
                    if (firstId == null) firstId = schedId
                    // Only the first schedule marked active is activated; later active flags are
                    // ignored.
                    if (sc.isActive && !activated) {
                        db.scheduleDao().activate(schedId) // flips the active flag off the rest
                        activated = true
                    }
                }
                // Without an active schedule, the first one becomes active.
                if (!activated) firstId?.let { db.scheduleDao().activate(it) }
            } else {
                // Several sections are merged into one schedule so the engine still sees a single
                // active schedule.
                val mergedId = db.scheduleDao().insert(ScheduleEntity(name = "كل الأقسام"))
                // Each section contributes its active schedule's events, or its first schedule's.
                val merged = effective.flatMap { section ->
                    val sc = section.schedules.firstOrNull { it.isActive } ?: section.schedules.firstOrNull()
                    // A section without schedules contributes no events.
                    sc?.events.orEmpty().map { it.toEntity(mergedId, section.defaultSoundKey) }
                }
                db.eventDao().insertAll(merged)
                db.scheduleDao().activate(mergedId)
            }
            prayerEntity?.let { db.prayerSettingsDao().upsert(it) }
        }
        return defaultSound to sectionName
    }

    /**
     * Server values are clamped before storage: a start of 1500 becomes 1439, days 0xFF become
     * 0x7F, a volume of 1.5 becomes 1.0, and a blank sound key falls back to the section default.
     */
    private fun EventDto.toEntity(scheduleId: Long, sectionDefaultSound: String) = EventEntity(
        scheduleId = scheduleId, name = name,
        startMinuteOfDay = startMinuteOfDay.coerceIn(0, 1439),
        durationMin = durationMin, daysOfWeek = daysOfWeek and 0x7F,
        volume = volume.coerceIn(0f, 1f),
        enabled = enabled, sortOrder = sortOrder,
        soundKey = soundKey?.takeIf { it.isNotBlank() } ?: sectionDefaultSound,
        deviceActions = encodeActions(deviceActions),
    )

    /**
     * Falls back to "?" when the package version cannot be read.
     */
    private fun appVersion(): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    }.getOrDefault("?")

    internal companion object {
        // Six hours is 21,600,000 ms.
        private const val SOUNDS_REFRESH_MS = 6L * 60L * 60L * 1000L
        // Cap on queued command results.
        const val MAX_PENDING_COMMAND_RESULTS = 100
    }
}
