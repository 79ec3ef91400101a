/*
 * Picks whichever comes sooner, the next scheduled event or the next adhan, arms one wake-up alarm
 * for it and records it in armed. rescheduleNext asks both repositories and cancels the previous
 * alarm before it builds an ArmedAlarm. pendingIntent turns that alarm into a broadcast to
 * AlarmReceiver under one fixed request code. Because of this, each new arming replaces the last,
 * and cancel can find the alarm again by rebuilding the same intent.
 */
package com.lorrozo.app.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.lorrozo.app.data.PrayerRepository
import com.lorrozo.app.data.ScheduleRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDateTime
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Arms a single exact alarm for whichever is sooner between the next scheduled event
 * and the next adhan: the item with the earlier timestamp wins (an event wins a tie).
 */
@Singleton
class AlarmScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: ScheduleRepository,
    private val prayerRepository: PrayerRepository,
) {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    data class ArmedAlarm(val kind: String, val eventId: Long, val prayerIndex: Int, val plannedAtMillis: Long, val label: String)

    /**
     * Holds the last alarm armed. It is null after cancel or when nothing is upcoming. It is
     * volatile so that other threads see the latest value, and only this class can set it.
     */
    @Volatile var armed: ArmedAlarm? = null
        private set

    /** Recomputes and arms the next event; cancels/replaces any prior alarm. Returns what was armed. */
    suspend fun rescheduleNext(now: LocalDateTime = LocalDateTime.now()): ArmedAlarm? {
        val nextEvent = repository.nextOccurrence(now)
        val nextPrayer = prayerRepository.nextAdhan(now)

        // Cancelling first means that when neither item exists, the early return below leaves no
        // stale alarm armed.
        cancel()

        val winner = when {
            nextEvent == null && nextPrayer == null -> null
            // The prayer wins only when there is no event or the event is strictly later. For
            // example, if both fall at 12:00, isAfter is false and the event wins.
            nextPrayer != null && (nextEvent == null || nextEvent.dateTime.isAfter(nextPrayer.dateTime)) -> {
                val ms = nextPrayer.dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                // -2 is the reserved event id executePrayer logs under, so the watchdog finds the row.
                ArmedAlarm(KIND_PRAYER, -2L, nextPrayer.prayerIndex, ms, "أذان ${nextPrayer.nameAr}")
            }
            else -> {
                // nextEvent is non-null here because the first branch handles both being null and
                // the second takes every case where the event is null. An index of -1 marks an
                // alarm that is not a prayer.
                val ms = nextEvent!!.dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                ArmedAlarm(KIND_EVENT, nextEvent.event.id, -1, ms, nextEvent.event.name)
            }
        } ?: return null

        val pendingIntent = pendingIntent(winner)
        // On Android 12 and later, without permission to schedule exact alarms, this falls back to
        // the inexact idle-allowed call, which may fire after plannedAtMillis.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, winner.plannedAtMillis, pendingIntent)
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, winner.plannedAtMillis, pendingIntent)
        }
        armed = winner
        return winner
    }

    fun cancel() {
        armed?.let { alarmManager.cancel(pendingIntent(it)) }
        armed = null
    }

    /**
     * Intents built here differ only in their extras, which PendingIntent matching ignores, so
     * every call returns the same PendingIntent. FLAG_UPDATE_CURRENT overwrites its extras with
     * this alarm's values.
     */
    private fun pendingIntent(alarm: ArmedAlarm): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(EXTRA_KIND, alarm.kind)
            putExtra(EXTRA_EVENT_ID, alarm.eventId)
            putExtra(EXTRA_PRAYER_INDEX, alarm.prayerIndex)
            putExtra(EXTRA_PLANNED_AT, alarm.plannedAtMillis)
        }
        return PendingIntent.getBroadcast(
            context, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        const val ACTION_FIRE = "com.lorrozo.app.action.ALARM_FIRE"
        const val EXTRA_KIND = "kind"
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_PRAYER_INDEX = "prayer_index"
        const val EXTRA_PLANNED_AT = "planned_at"
        const val KIND_EVENT = "EVENT"
        const val KIND_PRAYER = "PRAYER"
        private const val REQUEST_CODE = 1001
    }
}
