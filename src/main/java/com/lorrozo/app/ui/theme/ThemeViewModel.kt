/*
 * Keeps a day/night flag: seeded from the clock hour, then recomputed every minute in
 * viewModelScope from the stored prayer settings and today's times. Night is after the entry at
 * index 3 or before the one at index 0; missing or disabled settings, a failed read or a missing
 * entry fall back to the hour rule.
 */
package com.lorrozo.app.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.PrayerRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.time.LocalDateTime
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * يحدّث حالة الوضعين (ليل/نهار) وفق أوقات الصلاة المخزّنة، مع احتياطي بالساعة.
 */
@HiltViewModel
class ThemeViewModel @Inject constructor(
    private val prayerRepository: PrayerRepository
) : ViewModel() {

    /**
     * Seeded synchronously so collectors have a value before the first suspend read finishes.
     */
    private val _isNight = MutableStateFlow(fallbackNight(LocalDateTime.now()))
    val isNight: StateFlow<Boolean> = _isNight

    init {
        viewModelScope.launch {
            while (true) {
                _isNight.value = computeNight(LocalDateTime.now())
                delay(60_000)
            }
        }
    }

    private suspend fun computeNight(now: LocalDateTime): Boolean {
        val settings = runCatching { prayerRepository.getSettings() }.getOrNull()
            ?: return fallbackNight(now)
        if (!settings.enabled) return fallbackNight(now)
        val times = runCatching { prayerRepository.timesFor(settings, LocalDate.now()) }.getOrNull()
            ?: return fallbackNight(now)
        val maghrib = times.getOrNull(3)?.dateTime
        val fajr = times.getOrNull(0)?.dateTime
        return if (maghrib != null && fajr != null) {
            // With times 04:30 and 18:10, 19:00 and 03:00 count as night and 12:00 as day.
            now.isAfter(maghrib) || now.isBefore(fajr)
        } else fallbackNight(now)
    }

    private fun fallbackNight(now: LocalDateTime): Boolean {
        val h = now.hour
        return h >= 18 || h < 6
    }
}
