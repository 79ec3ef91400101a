/*
 * Computes daily prayer times with the adhan library from a single stored settings row. It also
 * answers two scheduling questions: when the next enabled adhan is, and whether a moment falls
 * inside a silence window after a prayer. Both questions reload the settings and then call
 * timesFor. timesFor returns fajr through isha with indices 0 to 4, and each index selects one bit
 * of adhanEnabledMask.
 */
package com.lorrozo.app.data

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.lorrozo.app.data.db.PrayerSettingsDao
import com.lorrozo.app.data.db.PrayerSettingsEntity
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class PrayerRepository @Inject constructor(
    private val dao: PrayerSettingsDao,
) {
    fun observeSettings(): Flow<PrayerSettingsEntity?> = dao.observe()

    /**
     * Falls back to a default entity when no row exists, so callers get a value here even though
     * observeSettings can emit null.
     */
    suspend fun getSettings(): PrayerSettingsEntity = dao.get() ?: PrayerSettingsEntity()

    /**
     * Forces id 1, so every save replaces the same single settings row.
     */
    suspend fun saveSettings(settings: PrayerSettingsEntity) =
        dao.upsert(settings.copy(id = 1))

    /** Prayer times for a given date in the local zone. */
    fun timesFor(settings: PrayerSettingsEntity, date: LocalDate): List<PrayerOccurrence> {
        val coord = Coordinates(settings.latitude, settings.longitude)
        val components = DateComponents(date.year, date.monthValue, date.dayOfMonth)
        val params = methodOf(settings.method).parameters
        val times = PrayerTimes(coord, components, params)
        val zone = ZoneId.systemDefault()
        // This list order fixes prayerIndex as fajr 0, dhuhr 1, asr 2, maghrib 3, isha 4, and the
        // mask checks rely on it.
        return listOf(times.fajr, times.dhuhr, times.asr, times.maghrib, times.isha)
            .mapIndexed { index, instant ->
                PrayerOccurrence(index, LocalDateTime.ofInstant(instant.toInstant(), zone))
            }
    }

    /** Next enabled adhan after [now], searching today and tomorrow. */
    suspend fun nextAdhan(now: LocalDateTime): PrayerOccurrence? {
        val settings = getSettings()
        if (!settings.enabled) return null
        // Searching tomorrow covers times after today's last enabled prayer. For example, with
        // mask 1 (only fajr) and now past fajr, the result is tomorrow's fajr.
        for (offset in 0..1L) {
            val date = now.toLocalDate().plusDays(offset)
            val next = timesFor(settings, date)
                .filter { (settings.adhanEnabledMask shr it.prayerIndex) and 1 == 1 }
                .firstOrNull { it.dateTime.isAfter(now) }
            if (next != null) return next
        }
        return null
    }

    /** True if [at] falls inside any enabled prayer's "silence after" window. */
    suspend fun inSilenceWindow(at: LocalDateTime): Boolean {
        val settings = getSettings()
        if (!settings.enabled || settings.silenceAfterMin <= 0) return false
        val date = at.toLocalDate()
        // The window is half-open: with a 10-minute window after 12:00, the moment 12:00 counts
        // and 12:10 does not.
        return timesFor(settings, date)
            .filter { (settings.adhanEnabledMask shr it.prayerIndex) and 1 == 1 }
            .any { occ ->
                !at.isBefore(occ.dateTime) &&
                    at.isBefore(occ.dateTime.plusMinutes(settings.silenceAfterMin.toLong()))
            }
    }

    companion object {
        val METHODS = listOf(
            "UMM_AL_QURA", "MUSLIM_WORLD_LEAGUE", "EGYPTIAN",
            "KARACHI", "DUBAI", "QATAR", "KUWAIT",
        )

        /**
         * Any unrecognized name falls to the else branch and yields UMM_AL_QURA.
         */
        fun methodOf(name: String): CalculationMethod = when (name) {
            "MUSLIM_WORLD_LEAGUE" -> CalculationMethod.MUSLIM_WORLD_LEAGUE
            "EGYPTIAN" -> CalculationMethod.EGYPTIAN
            "KARACHI" -> CalculationMethod.KARACHI
            "DUBAI" -> CalculationMethod.DUBAI
            "QATAR" -> CalculationMethod.QATAR
            "KUWAIT" -> CalculationMethod.KUWAIT
            else -> CalculationMethod.UMM_AL_QURA
        }
    }
}
