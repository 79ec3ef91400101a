package com.lorrozo.app.data

import java.time.LocalDateTime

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

    companion object {
        /**
         * Order must follow the prayerIndex numbering.
         */
        val PRAYER_NAMES_AR = listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء")
    }
}
