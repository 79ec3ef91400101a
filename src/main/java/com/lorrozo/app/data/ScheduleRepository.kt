/*
 * Reads and writes schedules, their events and date exceptions through three DAOs, and decides
 * which events actually ring on a given date. Most methods pass straight through to a single DAO.
 * Copy, import, generation and seeding each insert a schedule and then bulk-insert events that
 * carry the new schedule id. nextOccurrence walks forward one day at a time through
 * effectiveEventsFor until some date yields an occurrence.
 */
package com.lorrozo.app.data

import com.lorrozo.app.data.db.EventDao
import com.lorrozo.app.data.db.EventEntity
import com.lorrozo.app.data.db.ExceptionDao
import com.lorrozo.app.data.db.ExceptionEntity
import com.lorrozo.app.data.db.ScheduleDao
import com.lorrozo.app.data.db.ScheduleEntity
import com.lorrozo.app.domain.DaysOfWeek
import com.lorrozo.app.domain.GeneratorParams
import com.lorrozo.app.domain.NextOccurrenceCalculator
import com.lorrozo.app.domain.Occurrence
import com.lorrozo.app.domain.ScheduleGenerator
import java.time.LocalDate
import java.time.LocalDateTime
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Single access point for schedules, events, and exceptions.
 *
 * Resolution order for "which events apply on a given date":
 *  1. A SPECIAL_DAY exception with overrideScheduleId → that schedule's events.
 *  2. Any HOLIDAY exception → nothing rings.
 *  3. The schedule active for that date (activeFrom/To), if date-bound.
 *  4. Otherwise the manually active schedule.
 */
@Singleton
class ScheduleRepository @Inject constructor(
    private val scheduleDao: ScheduleDao,
    private val eventDao: EventDao,
    private val exceptionDao: ExceptionDao
) {
    // ---- Schedules ----
    fun observeSchedules(): Flow<List<ScheduleEntity>> = scheduleDao.observeAll()
    fun observeActiveSchedule(): Flow<ScheduleEntity?> = scheduleDao.observeActive()
    fun observeEvents(scheduleId: Long): Flow<List<EventEntity>> = eventDao.observeBySchedule(scheduleId)
    fun observeActiveEnabledEvents(): Flow<List<EventEntity>> = eventDao.observeActiveEnabledEvents()
    suspend fun getActiveEnabledEvents(): List<EventEntity> = eventDao.getActiveEnabledEvents()
    suspend fun getSchedule(id: Long) = scheduleDao.getById(id)
    suspend fun getEvent(id: Long) = eventDao.getById(id)

    suspend fun createSchedule(name: String): Long =
        scheduleDao.insert(ScheduleEntity(name = name))

    suspend fun renameSchedule(schedule: ScheduleEntity, name: String) =
        scheduleDao.update(schedule.copy(name = name))

    suspend fun deleteSchedule(id: Long) = scheduleDao.delete(id)
    suspend fun activateSchedule(id: Long) = scheduleDao.activate(id)

    /** Copies a schedule and all of its events; returns null if the source schedule does not exist. */
    suspend fun copySchedule(id: Long, newName: String): Long? {
        val src = scheduleDao.getById(id) ?: return null
        // Only the name is carried over; every other schedule field takes the ScheduleEntity
        // constructor defaults.
        val newId = scheduleDao.insert(ScheduleEntity(name = newName))
        // Setting id to 0, the same marker upsertEvent treats as unsaved, makes the copies new
        // rows instead of reusing the source events' ids.
        val events = eventDao.getBySchedule(src.id).map { it.copy(id = 0, scheduleId = newId) }
        eventDao.insertAll(events)
        return newId
    }

    // ---- Events ----
    suspend fun upsertEvent(event: EventEntity): Long =
        if (event.id == 0L) eventDao.insert(event) else { eventDao.update(event); event.id }

    suspend fun deleteEvent(event: EventEntity) = eventDao.delete(event)

    suspend fun generateEvents(scheduleId: Long, params: GeneratorParams, replaceExisting: Boolean) {
        // With replaceExisting false, the generated events are added alongside whatever the
        // schedule already holds.
        if (replaceExisting) eventDao.deleteBySchedule(scheduleId)
        eventDao.insertAll(ScheduleGenerator.generate(scheduleId, params))
    }

    // ---- Exceptions ----
    fun observeExceptions(): Flow<List<ExceptionEntity>> = exceptionDao.observeAll()
    suspend fun addException(exception: ExceptionEntity): Long = exceptionDao.insert(exception)
    suspend fun deleteException(id: Long) = exceptionDao.delete(id)

    // ---- Resolution ----
    suspend fun effectiveEventsFor(date: LocalDate): List<EventEntity> {
        // LocalDate.toString gives ISO yyyy-MM-dd, for example 2024-03-05. This string is both the
        // exception lookup key and the value compared against activeFrom and activeTo.
        val iso = date.toString()
        // Because step 1 returns before step 2 runs, a special-day override wins over a holiday
        // falling on the same date.
        val exceptions = exceptionDao.forDate(iso)

        // 1. Special-day override.
        exceptions.firstOrNull { it.type == "SPECIAL_DAY" && it.overrideScheduleId != null }
            ?.overrideScheduleId?.let { schedId ->
                return eventDao.getBySchedule(schedId).filter { it.enabled }
            }

        // 2. Holiday → silence.
        if (exceptions.any { it.type == "HOLIDAY" }) return emptyList()

        // 3. Date-bound active schedule.
        val schedules = scheduleDao.observeAll().first()
        // first() takes a single snapshot from the observing Flow. If several date ranges contain
        // the day, the earliest schedule in list order is used.
        val datedActive = schedules.firstOrNull { s ->
            val from = s.activeFrom
            val to = s.activeTo
            // The range check compares strings, inclusive at both ends, so it follows calendar
            // order only when both bounds are fixed-width ISO dates. For example, "2024-03-05"
            // lies within "2024-03-01".."2024-03-31".
            from != null && to != null && iso in from..to
        }
        if (datedActive != null) {
            return eventDao.getBySchedule(datedActive.id).filter { it.enabled }
        }

        // 4. Manually active schedule.
        val active = schedules.firstOrNull { it.isActive } ?: return emptyList()
        // As in the other branches, disabled events are dropped. With no active schedule and no
        // dated match, nothing rings.
        return eventDao.getBySchedule(active.id).filter { it.enabled }
    }

    /** Next upcoming occurrence across the next [horizonDays] days. */
    suspend fun nextOccurrence(now: LocalDateTime, horizonDays: Int = 21): Occurrence? {
        // i = 0 is today, so the default covers today plus the next 20 days. A horizon of 0 or
        // less returns null without any lookup.
        for (i in 0 until horizonDays) {
            val date = now.toLocalDate().plusDays(i.toLong())
            val events = effectiveEventsFor(date)
            if (events.isEmpty()) continue
            // Dates are tried in order, and the first one where nextOnDate returns a value ends
            // the search.
            val occ = NextOccurrenceCalculator.nextOnDate(events, date, now)
            if (occ != null) return occ
        }
        return null
    }

    // ---- Bulk ops ----
    suspend fun shiftEvents(scheduleId: Long, deltaMinutes: Int) {
        eventDao.getBySchedule(scheduleId).forEach { e ->
            val shifted = (e.startMinuteOfDay + deltaMinutes).coerceIn(0, 24 * 60 - 1)
            // Each event is written with its own update call.
            eventDao.update(e.copy(startMinuteOfDay = shifted))
        }
    }

    suspend fun getEvents(scheduleId: Long): List<EventEntity> = eventDao.getBySchedule(scheduleId)

    /** Imports a schedule as a NEW, inactive schedule, never overwriting. */
    suspend fun importSchedule(schedule: ScheduleEntity, events: List<EventEntity>): Long {
        // isActive is forced to false, so importing never changes which schedule rings.
        val newId = scheduleDao.insert(schedule.copy(id = 0L, isActive = false))
        eventDao.insertAll(events.map { it.copy(id = 0L, scheduleId = newId) })
        return newId
    }

    /** Seeds a default "صباحي" (morning) schedule when no schedule exists. */
    suspend fun seedIfEmpty() {
        // Any existing schedule, even one the user created, stops seeding.
        if (scheduleDao.count() > 0) return
        val id = scheduleDao.insert(
            ScheduleEntity(name = "صباحي", isActive = true)
        )
        val params = GeneratorParams(
            startMinuteOfDay = 7 * 60,          // 07:00
            periodMinutes = 45,
            periodCount = 7,
            breaksAfterPeriod = mapOf(2 to 20, 5 to 15),  // بعد الحصة 2 = 20، بعد الحصة 5 = 15
            daysOfWeek = DaysOfWeek.SCHOOL_WEEK_SA
        )
        // The queue event starts at 405 minutes (06:45) and lasts 15 minutes, so it ends exactly
        // at the 07:00 start of period 1. Its sortOrder of -1 keeps it ahead of entries with
        // non-negative order.
        val events = mutableListOf<EventEntity>()
        // Morning queue before period 1.
        events += EventEntity(
            scheduleId = id,
            name = "الطابور الصباحي",
            startMinuteOfDay = 7 * 60 - 15,
            durationMin = 15,
            daysOfWeek = DaysOfWeek.SCHOOL_WEEK_SA,
            sortOrder = -1
        )
        events += ScheduleGenerator.generate(id, params)
        // The queue event and the generated periods are written in a single insertAll call.
        eventDao.insertAll(events)
    }
}
