/*
 * Backs the prayer settings screen: it streams the stored settings, computes today's times for a
 * given settings object, saves edits and reads a device location. Saving writes through the
 * repository first and only then asks SchedulerService to reschedule. The location lookup is
 * synchronous and answers through a callback only when some provider has a fix.
 */
package com.lorrozo.app.ui.prayer

import android.content.Context
import android.location.LocationManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.PrayerOccurrence
import com.lorrozo.app.data.PrayerRepository
import com.lorrozo.app.data.db.PrayerSettingsEntity
import com.lorrozo.app.service.SchedulerService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class PrayerViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: PrayerRepository
) : ViewModel() {

    /**
     * A missing stored row is replaced by a default PrayerSettingsEntity, so settings never holds
     * null.
     */
    val settings: StateFlow<PrayerSettingsEntity> = repository.observeSettings()
        .map { it ?: PrayerSettingsEntity() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, PrayerSettingsEntity())

    /** Today's computed times for the given settings; empty when the computation fails. */
    fun todayTimes(settings: PrayerSettingsEntity): List<PrayerOccurrence> =
        runCatching { repository.timesFor(settings, LocalDate.now()) }.getOrDefault(emptyList())

    fun save(settings: PrayerSettingsEntity) {
        viewModelScope.launch {
            repository.saveSettings(settings)
            // Requested only after saveSettings returns, inside the same coroutine.
            SchedulerService.start(context, SchedulerService.ACTION_RESCHEDULE)
        }
    }

    /** Reports the most recent last-known location; does nothing when none is available. */
    fun fetchLocation(onResult: (Double, Double) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The last fix of each provider is read. A provider that throws, for example for lack of
        // location permission, or that has no fix is skipped. The fix with the newest timestamp
        // wins.
        val location = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        ).mapNotNull { provider ->
            runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
        }.maxByOrNull { it.time }
        if (location != null) onResult(location.latitude, location.longitude)
    }
}
