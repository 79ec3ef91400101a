/*
 * Runs the scheduling engine as a foreground service that receives commands by intent action and
 * hands each one to a coroutine on lifecycleScope. Alarm firings go through executeEvent or
 * executePrayer, which play audio, drive devices, write an execution log row and always end in
 * reschedule. Four guarded loops start on the first command: a minute watchdog, a cloud sync poll,
 * a LAN API watcher and an announcement pump. Every path that would play sound or arm an alarm
 * first checks licensed(). Cloud syncs from every source funnel through runSyncCycle, which
 * syncPending and syncMutex serialize.
 */
package com.lorrozo.app.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.lorrozo.app.R
import com.lorrozo.app.announce.Announcement
import com.lorrozo.app.announce.AnnouncementPlayer
import com.lorrozo.app.audio.BellPlayer
import com.lorrozo.app.audio.SoundKeyResolver
import com.lorrozo.app.audio.TtsManager
import com.lorrozo.app.data.AppSettings
import com.lorrozo.app.data.PrayerOccurrence
import com.lorrozo.app.data.PrayerRepository
import com.lorrozo.app.data.ScheduleRepository
import com.lorrozo.app.data.cloud.AppUpdater
import com.lorrozo.app.data.cloud.CloudRepository
import com.lorrozo.app.data.cloud.CommandResults
import com.lorrozo.app.data.cloud.RealtimeWaker
import com.lorrozo.app.data.db.EventEntity
import com.lorrozo.app.data.db.ExecutionLogDao
import com.lorrozo.app.data.db.ExecutionLogEntity
import com.lorrozo.app.data.db.RelayDeviceDao
import com.lorrozo.app.data.db.TuyaDeviceDao
import com.lorrozo.app.data.decodeActions
import com.lorrozo.app.ui.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

/**
 * The core on-device engine. Runs as a foreground service so that bells ring reliably. It:
 *   - arms the next alarm,
 *   - on fire, plays the sound + executes device actions and logs the result,
 *   - re-arms itself for the following occurrence,
 *   - runs a watchdog that converts a missed trigger into MISSED and resumes.
 *
 * Lifecycle actions are sent via [start].
 */
@AndroidEntryPoint(LifecycleService::class)
class SchedulerService : Hilt_SchedulerService() {

    /**
     * Hilt fills these fields during onCreate, so none of them can be read before the service is
     * created.
     */
    @Inject lateinit var repository: ScheduleRepository
    @Inject lateinit var alarmScheduler: AlarmScheduler
    @Inject lateinit var bellPlayer: BellPlayer
    @Inject lateinit var relayController: RelayController
    @Inject lateinit var relayDeviceDao: RelayDeviceDao
    @Inject lateinit var tuyaController: TuyaController
    @Inject lateinit var tuyaDeviceDao: TuyaDeviceDao
    @Inject lateinit var prayerRepository: PrayerRepository
    @Inject lateinit var soundKeyResolver: SoundKeyResolver
    @Inject lateinit var logDao: ExecutionLogDao
    @Inject lateinit var cloudRepository: CloudRepository
    @Inject lateinit var appSettings: AppSettings
    @Inject lateinit var appUpdater: AppUpdater
    @Inject lateinit var announcementPlayer: AnnouncementPlayer
    @Inject lateinit var realtimeWaker: RealtimeWaker
    @Inject lateinit var ttsManager: TtsManager

    /**
     * onStartCommand runs for every delivered intent, so these flags keep each long-running loop
     * to one launch per service instance.
     */
    private var watchdogStarted = false
    private var cloudSyncStarted = false
    private var apiWatcherStarted = false
    /**
     * Holds the running LAN server; it is replaced only after a new one starts and is null while
     * the API is disabled.
     */
    var apiServer: ApiServer? = null

    /**
     * Pending re-sync + a mutex so concurrent triggers (periodic loop / realtime wake / explicit sync)
     * collapse into ONE serialized sync, and a trigger fired mid-sync is never lost (it sets
     * [syncPending], and the running sync runs again once it finishes).
     */
    private val syncMutex = Mutex()
    /**
     * Every caller sets this before trying the lock; the lock holder clears it at the top of each
     * pass, so a set that lands mid-run forces one more pass.
     */
    @Volatile private var syncPending = false

    /** Callbacks the LAN [ApiServer] uses to reach this service. */
    internal val apiHandler: ApiServer.Handler = SchedulerApiHandler(this)

    /**
     * Any exception from the license lookup counts as unlicensed, so a failing check locks bells
     * rather than firing them.
     */
    suspend fun licensed(): Boolean = runCatching { cloudRepository.licenseStatus().operational }.getOrDefault(false)

    /**
     * Writes a LOCKED row with no executedAt; executeEvent uses the event id and executePrayer uses
     * the reserved -2.
     */
    private suspend fun logLocked(eventId: Long, label: String, planned: Long) {
        logDao.insert(
            ExecutionLogEntity(eventId = eventId, eventName = label, plannedAt = planned,
                status = "LOCKED", error = "license not active (activate / renew subscription)")
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Promotes to foreground before any dispatch, so every path, including a restart with a
        // null intent, meets the startForegroundService deadline; the text shows idle until
        // reschedule replaces it.
        startForegroundWithNotification(getString(R.string.notif_scheduler_idle))
        startWatchdogOnce()
        startApiWatcherOnce()
        startCloudSyncOnce()
        startAnnouncementQueueOnce()

        when (intent?.action) {
            ACTION_EXECUTE_EVENT -> {
                // A missing kind is treated as an ordinary event; a missing planned_at is logged
                // as -1.
                val kind = intent.getStringExtra(AlarmScheduler.EXTRA_KIND) ?: AlarmScheduler.KIND_EVENT
                val plannedAt = intent.getLongExtra(AlarmScheduler.EXTRA_PLANNED_AT, -1L)
                if (kind == AlarmScheduler.KIND_PRAYER) {
                    // A missing index stays -1, which executePrayer turns into the name "?".
                    val idx = intent.getIntExtra(AlarmScheduler.EXTRA_PRAYER_INDEX, -1)
                    lifecycleScope.launch { executePrayer(idx, plannedAt) }
                } else {
                    val eventId = intent.getLongExtra(AlarmScheduler.EXTRA_EVENT_ID, -1L)
                    lifecycleScope.launch { executeEvent(eventId, plannedAt) }
                }
            }
            ACTION_RESCHEDULE -> lifecycleScope.launch { reschedule() }
            // The runCatching keeps a failing sync from ending the scope; the error is dropped.
            ACTION_CLOUD_SYNC -> lifecycleScope.launch { runCatching { runSyncCycle() } }
            // Speak a TTS announcement, optionally delayed; priority ones bypass the queue.
            ACTION_ANNOUNCE_TTS -> {
                val text = intent.getStringExtra(EXTRA_TEXT) ?: ""
                // Minutes become milliseconds as a Long, so 5 waits 300_000 ms; the license is
                // checked once, before the wait.
                val delayMin = intent.getIntExtra(EXTRA_DELAY_MIN, 0)
                val priority = intent.getBooleanExtra(EXTRA_PRIORITY, false)
                lifecycleScope.launch {
                    if (!licensed()) return@launch
                    if (delayMin > 0) delay(delayMin * 60_000L) // requested delay applied here
                    // Blank text is dropped after the wait, without any error.
                    if (text.isNotBlank()) {
                        if (priority) announcementPlayer.speakPriority(text) else announcementPlayer.enqueue(Announcement(text = text))
                    }
                }
            }
            // Play a sound clip by key, optionally delayed.
            ACTION_ANNOUNCE_SOUND -> {
                // Only a missing extra falls back to "bell1"; an empty string is passed to the
                // resolver unchanged.
                val key = intent.getStringExtra(EXTRA_SOUND_KEY) ?: "bell1"
                val delayMin = intent.getIntExtra(EXTRA_DELAY_MIN, 0)
                lifecycleScope.launch {
                    if (!licensed()) return@launch
                    if (delayMin > 0) delay(delayMin * 60_000L)
                    announcementPlayer.yieldToBell() // bell takes priority: drop queued TTS, stop current
                    bellPlayer.playUri(soundKeyResolver.resolve(key), 1.0f)
                }
            }
            // Ring the bell now with the given sound key (blank or missing → "bell1").
            ACTION_BELL_NOW -> {
                lifecycleScope.launch {
                    if (!licensed()) return@launch
                    val key = intent.getStringExtra(EXTRA_SOUND_KEY)?.takeIf { it.isNotBlank() } ?: "bell1"
                    announcementPlayer.yieldToBell() // bell takes priority: drop queued TTS, stop current
                    bellPlayer.playUri(soundKeyResolver.resolve(key), 1.0f)
                }
            }
            ACTION_STOP_SOUND -> {
                // The bell stops at once; stopAll is a suspend call, so it runs in a coroutine
                // that may finish after ttsManager.stop().
                bellPlayer.stop()
                lifecycleScope.launch { announcementPlayer.stopAll() } // full stop: bell + TTS, clear queue
                ttsManager.stop()
            }
            // Muting is toggled without a license check.
            ACTION_TOGGLE_MUTE -> bellPlayer.toggleMuted()
            // START_STICKY may re-deliver a null intent after the OS kills the process.
            // Re-anchor the schedule so remaining bells are re-armed.
            else -> lifecycleScope.launch { reschedule() }
        }
        return START_STICKY
    }

    /**
     * Resolve the event, play + relay + Tuya, write the execution log.
     * [plannedAtMillis] is the planned time of this bell. A missing event or non-positive id → error.
     * Logged as LOCKED (nothing played) while unlicensed.
     */
    private suspend fun executeEvent(eventId: Long, plannedAtMillis: Long) {
        // Taken before the license check and the lookups, so executedAt records when handling began,
        // not when the sound started.
        val startedAt = System.currentTimeMillis()
        // A bell must never fire on an expired license. Log LOCKED and re-anchor instead.
        if (!licensed()) {
            // The event is fetched here only to name the LOCKED row; a missing event is logged as
            // "?".
            val ev = repository.getEvent(eventId)
            logLocked(eventId, ev?.name ?: "?", plannedAtMillis)
            reschedule()
            return
        }
        val event = repository.getEvent(eventId)
        // The row keeps the raw id, so a lookup that returns nothing and a non-positive id both
        // log the id as received.
        if (event == null || eventId <= 0) {
            logDao.insert(ExecutionLogEntity(eventId = eventId, eventName = "?", plannedAt = plannedAtMillis,
                status = "ERROR", error = "event not found"))
            reschedule(); return
        }

        // السكون الإلزامي — يُفحَص وقت التنفيذ.
        val silenced = runCatching {
            prayerRepository.inSilenceWindow(LocalDateTime.now())
        }.getOrDefault(false)

        // Audio cue — playUri returns false when muted.
        val audioResult = if (silenced) {
            Result.success(false) // during silence: no audio at all
        } else {
            runCatching {
                announcementPlayer.yieldToBell() // bell takes priority: drop queued TTS, stop current
                bellPlayer.playUri(soundKeyResolver.resolve(event.soundKey), event.volume)
            }
        }
        // Relay first, then Tuya. A failure in one does not abort the other; their errors are
        // joined into this event's log row.
        val relayMsg = executeRelayFor(event)
        val tuyaMsg = executeTuyaFor(event)
        // An empty list joins to "" and becomes null; with a relay error "relay device 7 not
        // found" and no device-action error, the text is exactly that message.
        val deviceErrors = listOfNotNull(relayMsg, tuyaMsg).joinToString("; ").ifBlank { null }
        // ERROR when the audio failed or any relay/Tuya step reported an error.
        val status = when {
            audioResult.isFailure || deviceErrors != null -> "ERROR"
            silenced -> "SILENCED"            // السكون يغلب كتم الصوت: الجرس لم يُرفع
            audioResult.getOrThrow() -> "EXECUTED"
            else -> "MUTED"
        }
        // An audio exception message wins, so when audio fails the device errors are left out of
        // the row; a message-less exception falls back to the device errors.
        val errorMsg = audioResult.exceptionOrNull()?.message ?: deviceErrors

        logDao.insert(
            ExecutionLogEntity(eventId = event.id, eventName = event.name, plannedAt = plannedAtMillis,
                executedAt = startedAt, status = status, error = errorMsg)
        )
        // Runs on every path through this method, so the following occurrence is armed whatever
        // the outcome.
        reschedule()
    }

    /** Relay snippet (if attached): toggle the linked relay device. Returns error text, or null. */
    private suspend fun executeRelayFor(event: EventEntity): String? {
        // A relay step runs only when both the device id and the mode are set; either one being
        // null means no relay step and no error.
        val deviceId = event.relayDeviceId ?: return null
        val mode = event.relayMode ?: return null
        val device = relayDeviceDao.getById(deviceId) ?: return "relay device $deviceId not found"
        // Returns null when the controller's Result is a success.
        return relayController.execute(device, mode).exceptionOrNull()?.message
    }

    /** Tuya snippet (if attached): execute each device action in order. Returns joined errors, or null. */
    private suspend fun executeTuyaFor(event: EventEntity): String? {
        // Actions are decoded from the event's stored deviceActions; an empty list means no device
        // step at all.
        val actions = decodeActions(event.deviceActions)
        if (actions.isEmpty()) return null
        val errors = mutableListOf<String>()
        for (a in actions) {
            val device = tuyaDeviceDao.getById(a.tuyaDeviceId)
            // A missing device is recorded and the loop goes on, so one bad entry does not stop
            // the rest.
            if (device == null) { errors += "tuya device ${a.tuyaDeviceId} not found"; continue }
            val r = when (a.action) {
                "on" -> tuyaController.light(device, true)
                "off" -> tuyaController.light(device, false)
                "set" -> if (device.category == "curtain")
                    tuyaController.curtainPosition(device, a.value ?: 0)
                else tuyaController.brightness(device, a.value ?: 100)
                "open", "stop", "close" -> tuyaController.curtain(device, a.action)
                else -> Result.failure(IllegalArgumentException("bad action ${a.action}"))
            }
            // A failure with no message is still counted, under the generic text.
            r.exceptionOrNull()?.let { errors += it.message ?: "tuya error" }
        }
        // Two failures join as "a; b"; none gives null, so executeEvent sees no device error.
        return errors.joinToString("; ").ifBlank { null }
    }

    /** Virtual prayer occurrence: adhan, logged under the reserved eventId -2. */
    private suspend fun executePrayer(prayerIndex: Int, plannedAtMillis: Long) {
        // Settings are read before the license check, so the adhan sound key is known on both
        // branches.
        val settings = prayerRepository.getSettings()
        // An index outside PRAYER_NAMES_AR, such as -1, gives "?".
        val name = PrayerOccurrence.PRAYER_NAMES_AR.getOrElse(prayerIndex) { "?" }
        if (licensed()) {
            val result = runCatching {
                announcementPlayer.yieldToBell() // adhan takes priority over queued TTS
                // Plays at full volume with no silence-window check; only an exception makes the
                // row ERROR.
                bellPlayer.playUri(soundKeyResolver.resolve(settings.adhanSoundKey), 1.0f)
            }
            // The label is a fixed prefix plus the prayer name, and -2L keeps these rows apart
            // from real event ids.
            logDao.insert(
                ExecutionLogEntity(eventId = -2L, eventName = "أذان $name",
                    plannedAt = plannedAtMillis, executedAt = System.currentTimeMillis(),
                    status = if (result.isSuccess) "EXECUTED" else "ERROR",
                    error = result.exceptionOrNull()?.message)
            )
        } else {
            // LOCKED (not EXECUTED): an expired license must not silently log fake executions.
            logLocked(-2L, "أذان $name", plannedAtMillis)
        }
        reschedule()
    }

    /** Arms the next alarm and refreshes the notification with its label + time. */
    suspend fun reschedule() {
        // Unlicensed: arm nothing, show LOCKED.
        if (!licensed()) {
            // Cancels the armed alarm so nothing fires while locked; the watchdog's self-heal is
            // gated on licensed() too.
            alarmScheduler.cancel()
            updateNotification(getString(R.string.license_locked_notification))
            return
        }
        // Returns the next occurrence that was armed, or null when there is nothing left to arm.
        val next = alarmScheduler.rescheduleNext()
        val text = if (next != null) {
            // Formats in the device zone as 24-hour time, for example 07:45.
            val time = Instant.ofEpochMilli(next.plannedAtMillis)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm"))
            getString(R.string.notif_scheduler_next, next.label, time)
        } else {
            getString(R.string.notif_scheduler_idle)
        }
        updateNotification(text)
    }

    /**
     * Watchdog: every minute, verify the armed alarm. If its time has passed without a log row
     * for it, treat it as MISSED and re-arm the next one.
     */
    private fun startWatchdogOnce() {
        // Guarded because this is reached from every onStartCommand.
        if (watchdogStarted) return
        watchdogStarted = true
        lifecycleScope.launch {
            while (true) {
                // The first check comes a minute after start; runCatching keeps one failing check
                // from ending the loop.
                delay(60_000)
                runCatching { watchdogCheck() }
            }
        }
    }

    private suspend fun watchdogCheck() {
        // The alarm most recently armed by alarmScheduler, or null when nothing is armed.
        val armed = alarmScheduler.armed
        val now = System.currentTimeMillis()
        if (armed == null) {
            // Self-heal: nothing is armed but a future bell or adhan exists → re-arm
            // (reschedule is idempotent).
            if (!licensed()) return
            // Both regular events and prayer adhans are checked from the current local time, so
            // either one is enough to re-arm.
            if (repository.nextOccurrence(LocalDateTime.now()) != null ||
                prayerRepository.nextAdhan(LocalDateTime.now()) != null) reschedule()
            return
        }
        // With the 90 s tolerance, a bell planned for 08:00:00 is still "not due" at 08:01:29
        // (planned ≥ 07:59:59). With the minute loop, a miss is found about 90 to 150 s late.
        if (armed.plannedAtMillis >= now - MISS_TOLERANCE_MS) return // not yet due

        // Receiver already handled it? If a log row exists for this alarm's plannedAt, skip.
        val handled = logDao.countFor(armed.eventId, armed.plannedAtMillis) > 0
        if (!handled) {
            logDao.insert(
                ExecutionLogEntity(eventId = armed.eventId, eventName = armed.label,
                    plannedAt = armed.plannedAtMillis, status = "MISSED",
                    error = "watchdog: alarm did not fire")
            )
        }
        // Re-arms even when the alarm was handled, so an outdated armed entry is always replaced.
        reschedule()
    }

    /**
     * Periodic cloud reconciliation: syncs with the server and re-arms so new schedules take effect.
     * No-op when unlinked.
     */
    private fun startCloudSyncOnce() {
        if (cloudSyncStarted) return
        cloudSyncStarted = true
        lifecycleScope.launch {
            // Starting at 0 means the first linked pass checks for an update at once.
            var lastUpdateCheck = 0L
            while (true) {
                // One runCatching wraps the whole pass, so a failure skips the rest of that pass
                // but the delay and the loop go on.
                runCatching {
                    if (cloudRepository.isLinked()) {
                        runSyncCycle()
                        // (Re)attach the realtime waker — starts on first linked run,
                        // retries here until it succeeds. No-op when already running.
                        ensureRealtimeWaker()
                        // Self-update check — at most once per UPDATE_CHECK_INTERVAL_MS.
                        val now = System.currentTimeMillis()
                        // UPDATE_CHECK_INTERVAL_MS is 3_600_000 ms, so passes every 25 s check
                        // about once an hour; the time is stored before the check, so a failing
                        // check also waits an hour.
                        if (now - lastUpdateCheck > UPDATE_CHECK_INTERVAL_MS) {
                            lastUpdateCheck = now
                            // With no server URL the update check is skipped, but the hour still
                            // counts as used.
                            cloudRepository.serverUrl()?.let { appUpdater.checkAndInstall(it) }
                        }
                    }
                }
                // Fallback poll; instant changes arrive via the realtime wake.
                delay(SYNC_INTERVAL_MS)
            }
        }
    }

    /**
     * One (serialized) reconciliation cycle: sync + re-arm, looping while another trigger arrived
     * mid-run. A caller that finds the mutex held returns at once; its trigger is picked up by the
     * running cycle.
     */
    suspend fun runSyncCycle() {
        // Setting the flag before tryLock means a caller that loses the race still leaves work
        // behind. If A is syncing and B arrives, B sets the flag and returns, and A's loop runs
        // once more. Several triggers during one run fold into a single extra pass.
        syncPending = true
        if (!syncMutex.tryLock()) return // the running instance will pick up the pending trigger
        try {
            while (syncPending) {
                syncPending = false
                // While unlinked, each pass just clears the flag, so the loop ends without
                // syncing.
                if (cloudRepository.isLinked()) {
                    cloudRepository.syncNow()
                    reschedule()
                }
            }
        } finally {
            // Unlocking in finally keeps a throwing syncNow from leaving the mutex held; the
            // exception still reaches the caller.
            syncMutex.unlock()
        }
    }

    /**
     * Start the single announcement pump. Delivery outcomes of cloud commands are reported back
     * to the cloud, then the next queued cloud announcement is pumped.
     */
    private fun startAnnouncementQueueOnce() {
        // Called on every start command; the pump runs on lifecycleScope, so it ends when the
        // service is destroyed.
        announcementPlayer.start(
            scope = lifecycleScope,
            onFinished = { ann, outcome ->
                ann.commandId?.let { cid ->
                    val r = CommandResults.forOutcome(cid, outcome)
                    // A failed report is dropped and the next message is still pumped, so one
                    // report error cannot stall the queue.
                    runCatching { cloudRepository.reportCommandResult(r) }
                    // Pump the next cloud message only after this one has been reported.
                    lifecycleScope.launch { runSyncCycleForAnnouncementQueue() }
                }
            },
        )
    }

    /** Start the WebSocket wake-up once. Silent no-op if there's no target or it's already up. */
    private suspend fun ensureRealtimeWaker() {
        // The flag is set only after a target is found, so while realtimeTarget() is null every
        // sync pass tries again.
        if (realtimeStarted) return
        val (serverUrl, schoolId) = cloudRepository.realtimeTarget() ?: return
        realtimeStarted = true
        // Each wake runs runSyncCycleForWaker in its own coroutine, so the waker's callback is not
        // blocked by the work it starts.
        realtimeWaker.start(lifecycleScope, serverUrl, schoolId) {
            lifecycleScope.launch { runSyncCycleForWaker() }
        }
    }
    private var realtimeStarted = false

    /** Start the LAN API once, then react to apiEnabled toggling (no app restart needed). */
    private fun startApiWatcherOnce() {
        if (apiWatcherStarted) return
        apiWatcherStarted = true
        lifecycleScope.launch {
            // Each emitted value is handled in order; one server runs at a time.
            appSettings.apiEnabled.collect(ApiWatcherCollector(this@SchedulerService, this))
        }
    }

    /** Blocking read of the stored API key. */
    fun currentApiKey(): String = runBlocking {
        // Blocks the calling thread until the settings flow gives its first value.
        appSettings.apiKey.first() ?: ""
    }

    private fun startForegroundWithNotification(text: String) {
        // The media-playback type is passed on every start; it must match the type the service is
        // declared with.
        startForeground(NOTIF_ID, buildNotification(text), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    private fun updateNotification(text: String) {
        // POST_NOTIFICATIONS is a runtime permission from API 33; only notify when it's granted.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        if (granted) {
            NotificationManagerCompat.from(this).notify(NOTIF_ID, buildNotification(text))
        }
    }

    private fun buildNotification(text: String): Notification {
        // Tap opens the app.
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(getString(R.string.notif_scheduler_title))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(tap)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // readable on the lock screen
            .build()
    }

    override fun onDestroy() {
        // Tear down the API server and realtime waker and release the bell player so a service
        // restart doesn't leak the old ones.
        apiServer?.stop()
        apiServer = null
        realtimeWaker.stop()
        bellPlayer.release()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "scheduler"
        /**
         * The same id is used by startForeground and notify, so each update replaces the ongoing
         * notification instead of adding another.
         */
        const val NOTIF_ID = 1

        /**
         * onStartCommand dispatches on these strings; an unknown or missing action falls through
         * to reschedule.
         */
        const val ACTION_EXECUTE_EVENT = "com.lorrozo.app.action.EXECUTE_EVENT"
        const val ACTION_RESCHEDULE = "com.lorrozo.app.action.RESCHEDULE"
        const val ACTION_STOP_SOUND = "com.lorrozo.app.action.STOP_SOUND"
        const val ACTION_TOGGLE_MUTE = "com.lorrozo.app.action.TOGGLE_MUTE"
        const val ACTION_CLOUD_SYNC = "com.lorrozo.app.action.CLOUD_SYNC"
        const val ACTION_BELL_NOW = "com.lorrozo.app.action.BELL_NOW"
        const val ACTION_ANNOUNCE_TTS = "com.lorrozo.app.action.ANNOUNCE_TTS"
        const val ACTION_ANNOUNCE_SOUND = "com.lorrozo.app.action.ANNOUNCE_SOUND"
        /**
         * Extra keys read in onStartCommand; EXTRA_DELAY_MIN is in whole minutes.
         */
        const val EXTRA_TEXT = "text"
        const val EXTRA_DELAY_MIN = "delay_min"
        const val EXTRA_PRIORITY = "priority"
        const val EXTRA_SOUND_KEY = "sound_key"

        /** Fallback cloud poll cadence. Instant updates come from the realtime wake-up. */
        const val SYNC_INTERVAL_MS = 25_000L

        /** A pending alarm more than this far in the past counts as missed (watchdog). */
        private const val MISS_TOLERANCE_MS = 90_000L

        /** Self-update check cadence (1 hour). */
        const val UPDATE_CHECK_INTERVAL_MS = 60L * 60_000L

        /**
         * Convenience to start the service as a foreground service from any context,
         * optionally adding extras.
         */
        fun start(context: Context, action: String, extras: Intent.() -> Unit = {}) {
            // The explicit component targets this service; the action picks the branch in
            // onStartCommand.
            val intent = Intent(context, SchedulerService::class.java).setAction(action)
            // The lambda runs on the new intent, e.g. { putExtra(EXTRA_SOUND_KEY, "bell1") },
            // before it is sent.
            extras(intent)
            // startForegroundService requires startForeground to follow promptly, and
            // onStartCommand does that first on every delivery.
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
