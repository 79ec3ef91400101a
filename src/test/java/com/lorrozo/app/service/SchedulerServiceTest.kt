/*
 * Exercises SchedulerService as ServiceHarness builds it: arming the next event's alarm and
 * notification, executing an event with its sound, an HTTP relay and a Tuya stub, the MUTED,
 * SILENCED and LOCKED outcomes, the watchdog's MISSED rows and the adhan path through
 * AlarmReceiver. Each test first stores events through event(), then sends intents through the
 * harness and polls with awaitUntil, because the service finishes its work on the main looper.
 * Outcomes are read back from the execution log through rows(), told apart by each run's planned
 * time.
 */
package com.lorrozo.app.service

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.lorrozo.app.R
import com.lorrozo.app.data.DeviceActionDto
import com.lorrozo.app.data.db.EventEntity
import com.lorrozo.app.data.db.ExecutionLogEntity
import com.lorrozo.app.data.db.RelayDeviceEntity
import com.lorrozo.app.data.db.TuyaDeviceEntity
import com.lorrozo.app.data.encodeActions
import java.net.InetAddress
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.TuyaDeviceStub

@RunWith(RobolectricTestRunner::class)
class SchedulerServiceTest {
    private val h = ServiceHarness()
    private val s = h.service
    @After fun close() = h.close()

    /**
     * Each call makes and activates a new schedule for the event; extra edits the entity before it
     * is stored, and the returned copy carries the id upsertEvent gave it.
     */
    private fun event(minuteOfDay: Int, extra: EventEntity.() -> EventEntity = { this }): EventEntity = runBlocking {
        val sid = s.repository.createSchedule("اختبار").also { s.repository.activateSchedule(it) }
        val e = EventEntity(scheduleId = sid, name = "حصة 1", startMinuteOfDay = minuteOfDay, daysOfWeek = 0x7F).extra()
        e.copy(id = s.repository.upsertEvent(e))
    }
    /**
     * A snapshot: the first list the log's flow emits.
     */
    private fun rows(): List<ExecutionLogEntity> = runBlocking { s.logDao.observeRecent().first() }
    /**
     * Converts local wall time to epoch millis in the system zone, the form the assertions compare
     * alarm trigger times and log planned times in.
     */
    private fun millis(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** After a reboot, BOOT_COMPLETED starts the process through AlarmReceiver, and LorroZoApp re-arms. */
    @Test fun bootCompletedReachesTheApp() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(h.app.packageName)
        // The boot broadcast, scoped to this package, must match AlarmReceiver and no other
        // receiver.
        assertEquals(listOf(AlarmReceiver::class.java.name), h.app.packageManager.queryBroadcastReceivers(boot, 0).map { it.activityInfo.name })
    }

    @Test fun nextEventIsArmedAtItsTimeAndShownInTheNotification() {
        // Granted so the service may post its notification on platforms that require this runtime
        // permission.
        shadowOf(h.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Truncating to the minute matches the event's minute-of-day start: at 14:37:22 the event
        // starts at 15:37, minute 937.
        val at = LocalDateTime.now().plusHours(1).truncatedTo(ChronoUnit.MINUTES)
        val ev = event(at.hour * 60 + at.minute)
        h.send(SchedulerService.ACTION_RESCHEDULE)
        val alarms = shadowOf(h.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Arming happens in the service's coroutine, so the test polls until an alarm appears.
        h.awaitUntil { alarms.peekNextScheduledAlarm() != null }
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP to millis(at), alarm.type to alarm.triggerAtTime)
        // The alarm's pending intent carries the event id the service will execute.
        assertEquals(ev.id, shadowOf(alarm.operation).savedIntent.getLongExtra(AlarmScheduler.EXTRA_EVENT_ID, 0))
        val nm = h.app.getSystemService(NotificationManager::class.java)
        h.awaitUntil { shadowOf(nm).getNotification(SchedulerService.NOTIF_ID) != null }
        val text = shadowOf(shadowOf(nm).getNotification(SchedulerService.NOTIF_ID)).contentText
        assertEquals(h.app.getString(R.string.notif_scheduler_next, ev.name, at.format(DateTimeFormatter.ofPattern("HH:mm"))), text)
    }

    @Test fun executeEventPlaysItsSoundDrivesItsDevicesAndLogsTheOutcome() {
        val relay = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }
        val key = "0123456789abcdef"
        // The stub starts with DP "1" off and uses the same key the device entity below is given
        // as localKey.
        val tuya = TuyaDeviceStub(key, mapOf("1" to false)).start(InetAddress.getLoopbackAddress())
        try {
            val rid = runBlocking {
                s.tuyaDeviceDao.upsertAll(listOf(TuyaDeviceEntity(id = "t1", name = "إضاءة", category = "light",
                    tuyaDeviceId = "dev-t1", localKey = key, ip = InetAddress.getLoopbackAddress().hostAddress, dpMap = """{"switch":"1"}""")))
                s.relayDeviceDao.insert(RelayDeviceEntity(name = "جرس", protocol = "HTTP",
                    onCommand = relay.url("/on").toString(), offCommand = relay.url("/off").toString()))
            }
            // In ON mode the relay should receive its /on URL, and the Tuya action should switch
            // device t1 on.
            val ev = event(600) { copy(soundKey = "bell3", relayDeviceId = rid, relayMode = "ON",
                deviceActions = encodeActions(listOf(DeviceActionDto("t1", "on")))) }
            relay.enqueue(MockResponse())
            // Each run gets its own planned_at, which is how statusOf finds that run's log row.
            fun fire(planned: Long) = h.send(SchedulerService.ACTION_EXECUTE_EVENT) {
                putExtra("kind", "EVENT"); putExtra("event_id", ev.id); putExtra("planned_at", planned)
            }
            fun statusOf(planned: Long): String? { h.awaitUntil { rows().any { it.plannedAt == planned } }; return rows().single { it.plannedAt == planned }.status }

            fire(1_000)
            assertEquals("EXECUTED", statusOf(1_000))
            assertEquals(null, rows().single().error)
            assertEquals(h.rawUri(R.raw.bell3), h.playedUri())
            assertEquals("/on", relay.takeRequest().path)
            assertEquals(true, tuya.dps["1"])

            // Muted: the devices still run, no sound. Silenced (an adhan's silence window) wins over muted.
            relay.enqueue(MockResponse()); relay.enqueue(MockResponse())
            h.send(SchedulerService.ACTION_TOGGLE_MUTE)
            fire(2_000)
            assertEquals("MUTED", statusOf(2_000))
            // silenceAfterMin becomes the minutes since that fajr plus 5, so now falls inside the
            // window: a fajr 20 minutes ago gives 25.
            val (prayer, fajr) = h.pastFajr()
            runBlocking { s.prayerRepository.saveSettings(prayer.copy(silenceAfterMin = Duration.between(fajr, LocalDateTime.now()).toMinutes().toInt() + 5)) }
            fire(3_000)
            assertEquals("SILENCED", statusOf(3_000))
            // Unlinked, the licence is locked: nothing runs and the row says LOCKED.
            h.offMain { s.cloudRepository.unlink() }
            fire(4_000)
            assertEquals("LOCKED", statusOf(4_000))
            // Three relay requests came from the executed, muted and silenced runs; the locked run
            // sent none.
            assertEquals(3, relay.requestCount)
        } finally {
            relay.shutdown(); tuya.close()
        }
    }

    @Test fun watchdogLogsAMissedAlarmOnceButNotAnExecutedOne() {
        // Five minutes ago, so today's occurrence has already passed when the watchdog checks.
        val t = LocalDateTime.now().minusMinutes(5).truncatedTo(ChronoUnit.MINUTES)
        val ev = event(t.hour * 60 + t.minute)
        h.send(SchedulerService.ACTION_RESCHEDULE)
        h.awaitUntil { s.alarmScheduler.armed != null }
        // Rescheduling from five minutes before x makes x the next occurrence, so the armed alarm
        // points at it; the result is that armed alarm.
        fun armAt(x: LocalDateTime) = runBlocking { s.alarmScheduler.rescheduleNext(x.minusMinutes(5)) }!!
        // Advances the main looper's clock by more than a minute, so delayed main-looper work,
        // such as the watchdog's next check, runs.
        fun minuteLater() = ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        // Every pass ends in a reschedule, which arms the next (future) occurrence.
        fun awaitArmedAhead() = h.awaitUntil { (s.alarmScheduler.armed?.plannedAtMillis ?: 0) > System.currentTimeMillis() }

        // The bell fired and was logged; the watchdog finds its row and only re-arms.
        s.alarmScheduler.cancel()
        // The execution comes in by intent while the alarm is cancelled, so the row exists before
        // the watchdog looks.
        h.send(SchedulerService.ACTION_EXECUTE_EVENT) { putExtra("event_id", ev.id); putExtra("planned_at", millis(t)) }
        h.awaitUntil { rows().isNotEmpty() }
        awaitArmedAhead()
        armAt(t)
        minuteLater()
        awaitArmedAhead()
        assertEquals(listOf("EXECUTED"), rows().map { it.status })

        // Yesterday's bell never fired: one MISSED row, and none more on the next check.
        val missed = armAt(t.minusDays(1))
        minuteLater()
        h.awaitUntil { rows().size == 2 }
        awaitArmedAhead()
        minuteLater()
        // Extra looper passes give a second MISSED row the chance to appear, if one would.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertEquals(listOf("MISSED" to missed.plannedAtMillis, "EXECUTED" to millis(t)), rows().map { it.status to it.plannedAt })
    }

    @Test fun anAdhanAlarmReachesTheServiceThroughTheReceiverAndIsLoggedUnderItsArmedId() {
        val (prayer, fajr) = h.fajr(LocalDateTime.now())
        runBlocking { s.prayerRepository.saveSettings(prayer) }
        val adhan = runBlocking { s.alarmScheduler.rescheduleNext(fajr.minusMinutes(5)) }!!
        val alarm = shadowOf(h.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // Replays the alarm: the receiver gets the pending intent's saved intent and starts the
        // service from it.
        AlarmReceiver().onReceive(h.app, shadowOf(alarm.operation).savedIntent)
        // Robolectric records started services without running them, so the last one started is
        // delivered to the harness's service.
        h.deliver(generateSequence { shadowOf(h.app).nextStartedService }.last())
        h.awaitUntil { rows().isNotEmpty() }
        // The row is what the watchdog looks up for the armed alarm.
        assertEquals(1, runBlocking { s.logDao.countFor(adhan.eventId, adhan.plannedAtMillis) })
        assertEquals("EXECUTED", rows().single().status)
        // bell4 is the adhanSoundKey in the harness's fajr settings.
        assertEquals(h.rawUri(R.raw.bell4), h.playedUri())
    }
}
