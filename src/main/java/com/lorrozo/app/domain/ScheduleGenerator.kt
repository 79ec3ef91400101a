/*
 * Lays events back to back from startMinuteOfDay, each one beginning where the previous one ended.
 */
package com.lorrozo.app.domain

import com.lorrozo.app.data.db.EventEntity

/** يولّد قائمة أحداث (بدون id) لجدول مربوط بمعرّف جدول موجود. */
object ScheduleGenerator {

    fun generate(scheduleId: Long, params: GeneratorParams): List<EventEntity> {
        // Bad counts or lengths throw IllegalArgumentException before anything is built.
        require(params.periodCount in 1..20) { "periodCount out of range" }
        require(params.periodMinutes in 5..240) { "periodMinutes out of range" }

        val events = mutableListOf<EventEntity>()
        var cursor = params.startMinuteOfDay
        var order = 0

        fun add(name: String, start: Int, dur: Int) {
            events += EventEntity(
                scheduleId = scheduleId,
                name = name,
                startMinuteOfDay = start,
                durationMin = dur,
                daysOfWeek = params.daysOfWeek,
                volume = params.volume,
                sortOrder = order++,
                soundKey = params.soundKey,
                enabled = true
            )
        }

        for (i in 1..params.periodCount) {
            add("حصة $i", cursor, params.periodMinutes)
            cursor += params.periodMinutes
            // breaksAfterPeriod is keyed by the 1-based period number; for example, start 480, two
            // periods of 45 and a 15-minute break after period 1 give starts 480, 525 and 540.
            params.breaksAfterPeriod[i]?.let { b ->
                add("فسحة", cursor, b)
                cursor += b
            }
        }
        // The closing entry has zero length and sits at the final cursor, which is 585 in that
        // example.
        add("انصراف", cursor, 0)
        return events
    }
}
