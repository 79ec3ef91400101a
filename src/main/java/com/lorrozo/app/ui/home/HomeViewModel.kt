/*
 * Drives the home screen by turning cloud state, prayer settings, the active schedule's enabled
 * events and the bell's mute flag into StateFlows for the UI. A one-second ticker makes uiState
 * recompute the current, next and upcoming bells as time passes. On creation it seeds the schedule
 * data if needed and then asks SchedulerService to reschedule alarms. User actions go to
 * SchedulerService as actions and change no state here; the mute change comes back through
 * bellPlayer.isMuted.
 */
package com.lorrozo.app.ui.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.audio.BellPlayer
import com.lorrozo.app.data.PrayerOccurrence
import com.lorrozo.app.data.PrayerRepository
import com.lorrozo.app.data.ScheduleRepository
import com.lorrozo.app.data.cloud.CloudRepository
import com.lorrozo.app.data.db.EventEntity
import com.lorrozo.app.data.db.ScheduleEntity
import com.lorrozo.app.domain.DaysOfWeek
import com.lorrozo.app.domain.NextOccurrenceCalculator
import com.lorrozo.app.domain.Occurrence
import com.lorrozo.app.service.SchedulerService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.LocalDateTime
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    repository: ScheduleRepository,
    prayerRepository: PrayerRepository,
    cloudRepository: CloudRepository,
    bellPlayer: BellPlayer,
) : ViewModel() {

    /**
     * Bulut bağlıyken lisans bitiş tarihi geçtiyse o tarihin metni, değilse null.
     */
    val subscriptionExpired: StateFlow<String?> = cloudRepository.state
        .map { st ->
            val until = st.subscriptionUntil ?: return@map null
            // A missing date or an unlinked cloud both yield null, so the order of these two
            // checks does not change the result.
            if (!st.linked) return@map null
            // An unparseable date yields null instead of throwing, so a bad value from the cloud
            // never shows the expiry banner.
            val d = runCatching { LocalDate.parse(until) }.getOrNull() ?: return@map null
            // Only dates strictly before today count, so on the expiry date itself the result is
            // still null.
            if (d.isBefore(LocalDate.now())) d.toString() else null
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Okul adı (buluttan); boşsa null. */
    val schoolName: StateFlow<String?> = cloudRepository.state
        .map { st -> st.schoolName.takeIf { it.isNotBlank() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Bulut bağlı mı. */
    val cloudLinked: StateFlow<Boolean> = cloudRepository.state
        .map { st -> st.linked }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** Bugünün namaz vakitleri — yalnızca ayar açıksa; hesaplama hata verirse boş liste. */
    val prayerTimes: StateFlow<List<PrayerOccurrence>> =
        prayerRepository.observeSettings()
            .map { settings ->
                if (settings == null || !settings.enabled) emptyList()
                else runCatching { prayerRepository.timesFor(settings, LocalDate.now()) }
                    .getOrDefault(emptyList())
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Saniyede bir güncellenen "şu an"; uiState bunu izler. */
    private val ticker = MutableStateFlow(LocalDateTime.now())

    /**
     * ticker must be declared above this block, because properties and init blocks run in order
     * and the launched loop writes ticker.
     */
    init {
        viewModelScope.launch {
            // Reschedule waits for the seed to finish, so alarms are built from the seeded data.
            repository.seedIfEmpty()
            // Gerekirse varsayılan verileri ekledikten sonra alarmları yeniden zamanla.
            SchedulerService.start(context, SchedulerService.ACTION_RESCHEDULE)
        }
        // Yaşayan saat — 1 Hz.
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled as the view model is cleared,
            // and delay is where that cancellation takes effect.
            while (true) {
                ticker.value = LocalDateTime.now()
                // Ticks are about one second apart and drift slightly rather than landing on exact
                // clock seconds.
                delay(1_000)
            }
        }
    }

    /**
     * combine re-runs whenever any source emits, so the state refreshes at least once per tick
     * while it has subscribers.
     */
    val uiState: StateFlow<HomeUiState> = combine(
        ticker,
        repository.observeActiveSchedule(),
        repository.observeActiveEnabledEvents(),
        bellPlayer.isMuted,
    ) { now: LocalDateTime, activeSchedule: ScheduleEntity?, events: List<EventEntity>, muted: Boolean ->
        val current = NextOccurrenceCalculator.current(events, now)
        // Occurrences are built on today's date from each event's start minute, so a bell that has
        // already rung still appears in todayEvents.
        val today = now.toLocalDate()

        // Bugünün zil anları (geçmiş+gelecek).
        val todayEvents = events
            .filter { DaysOfWeek.contains(it.daysOfWeek, today.dayOfWeek) }
            .map { Occurrence(it, today.atTime(NextOccurrenceCalculator.minuteToTime(it.startMinuteOfDay))) }
        // isAfter leaves out a bell starting exactly at now; at most three remain, earliest first.
        val upcoming = todayEvents
            .filter { it.dateTime.isAfter(now) }
            .sortedBy { it.dateTime }
            .take(3)

        // eventCount uses the same day filter as todayEvents and includes bells that have already
        // rung.
        HomeUiState(
            now = now,
            activeScheduleName = activeSchedule?.name,
            currentEvent = current,
            currentEventEnd = current?.let { NextOccurrenceCalculator.endOf(it, events) },
            nextEvent = NextOccurrenceCalculator.next(events, now),
            upcoming = upcoming,
            eventCount = events.count { DaysOfWeek.contains(it.daysOfWeek, today.dayOfWeek) },
            isMuted = muted,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeUiState())

    /**
     * This and the next two actions only start the service, and any visible effect arrives through
     * the observed flows.
     */
    fun bellNow() = SchedulerService.start(context, SchedulerService.ACTION_BELL_NOW)
    fun toggleMute() = SchedulerService.start(context, SchedulerService.ACTION_TOGGLE_MUTE)
    fun stopSound() = SchedulerService.start(context, SchedulerService.ACTION_STOP_SOUND)
}
