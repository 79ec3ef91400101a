package com.lorrozo.app.data

import java.time.LocalDateTime
import java.time.ZoneId

/**
 * A single prayer occurrence.
 * @param prayerIndex 0=Fajr,1=Dhuhr,2=Asr,3=Maghreb,4=Isha
 * @param dateTime    The Gregorian local date-time of the prayer.
 */
data class PrayerOccurrence(
    val prayerIndex: Int,
    val dateTime: LocalDateTime
) {
    /**
     * Throws IndexOutOfBoundsException when prayerIndex is outside 0..4.
     */
    val nameAr: String get() = PRAYER_NAMES_AR[prayerIndex]

    /** [dateTime] as epoch milliseconds in the device time zone. */
    val epochMillis: Long get() = dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    companion object {
        /**
         * Order must follow the prayerIndex numbering.
         */
        val PRAYER_NAMES_AR = listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء")
    }
}
