/*
 * Finds schedule events relative to a moment: the next start, the one in progress, and when an
 * occurrence ends. Each method keeps only the events that DaysOfWeek.contains accepts for a date's
 * weekday, and turns startMinuteOfDay into a clock time with minuteToTime. When an event has no
 * durationMin, its end is the earlier of the same day's next start and a default span.
 */
package com.lorrozo.app.domain

import com.lorrozo.app.data.db.EventEntity
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

object NextOccurrenceCalculator {

    /**
     * Walks forward one date at a time from today and returns the earliest start strictly after
     * now. The default of 8 days reaches the same weekday next week, so a Monday 09:00 event asked
     * about at Monday 10:00 yields next Monday 09:00.
     */
    fun next(events: List<EventEntity>, now: LocalDateTime, horizonDays: Int = 8): Occurrence? {
        if (events.isEmpty()) return null
        for (i in 0 until horizonDays) {
            val date = now.toLocalDate().plusDays(i.toLong())
            val candidate = events
                .filter { DaysOfWeek.contains(it.daysOfWeek, date.dayOfWeek) }
                .map { Occurrence(it, date.atTime(minuteToTime(it.startMinuteOfDay))) }
                .filter { it.dateTime.isAfter(now) }
                .sortedBy { it.dateTime }
                .firstOrNull()
            if (candidate != null) return candidate
        }
        return null
    }

    fun current(events: List<EventEntity>, now: LocalDateTime, defaultSpanMin: Int = 90): Occurrence? {
        val date = now.toLocalDate()
        val sorted = events
            .filter { DaysOfWeek.contains(it.daysOfWeek, date.dayOfWeek) }
            .sortedBy { it.startMinuteOfDay }
        // Uses a fractional minute so that seconds count; for example, 08:30:30 gives 510.5.
        val nowMinute = now.toLocalTime().toSecondOfDay() / 60.0
        // Only the last event started by now can be returned, and only if its end is still ahead;
        // otherwise the method returns null.
        sorted.forEachIndexed { idx, e ->
            if (e.startMinuteOfDay > nowMinute) return@forEachIndexed
            val end = e.durationMin?.let { e.startMinuteOfDay + it }
                ?: sorted.getOrNull(idx + 1)?.startMinuteOfDay?.coerceAtMost(e.startMinuteOfDay + defaultSpanMin)
                ?: (e.startMinuteOfDay + defaultSpanMin)
            if (nowMinute < end) {
                // إذا كان هناك حدث لاحق بدأ قبل الآن، يُترك الاختيار له
                val newer = sorted.drop(idx + 1).lastOrNull { it.startMinuteOfDay <= nowMinute }
                if (newer == null) return Occurrence(e, date.atTime(minuteToTime(e.startMinuteOfDay)))
            }
        }
        return null
    }

    fun endOf(occ: Occurrence, events: List<EventEntity>, defaultSpanMin: Int = 90): LocalDateTime {
        // A durationMin, even zero, takes priority over the next start and the default span.
        occ.event.durationMin?.let { return occ.dateTime.plusMinutes(it.toLong()) }
        val date = occ.dateTime.toLocalDate()
        val next = events
            .filter { DaysOfWeek.contains(it.daysOfWeek, date.dayOfWeek) }
            .filter { it.startMinuteOfDay > occ.event.startMinuteOfDay }
            .minByOrNull { it.startMinuteOfDay }
        val byDefault = occ.dateTime.plusMinutes(defaultSpanMin.toLong())
        if (next != null) {
            val byNext = date.atTime(minuteToTime(next.startMinuteOfDay))
            if (byNext.isBefore(byDefault)) return byNext
        }
        return byDefault
    }

    fun nextOnDate(events: List<EventEntity>, date: LocalDate, now: LocalDateTime): Occurrence? {
        return events
            .filter { DaysOfWeek.contains(it.daysOfWeek, date.dayOfWeek) }
            .map { Occurrence(it, date.atTime(minuteToTime(it.startMinuteOfDay))) }
            .filter { it.dateTime.isAfter(now) }
            .minByOrNull { it.dateTime }
    }

    /**
     * LocalTime.of throws for values outside 0..1439.
     */
    fun minuteToTime(minuteOfDay: Int): LocalTime =
        LocalTime.of(minuteOfDay / 60, minuteOfDay % 60)
}
