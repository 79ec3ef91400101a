/*
 * Backs the editor for one schedule: it reads the schedule id from saved state and exposes the
 * schedule, its events, sound assets and relay devices as StateFlows for the UI. Each edit
 * launches in viewModelScope, waits for the repository write to finish, and then starts
 * SchedulerService with ACTION_RESCHEDULE so the engine sees the change.
 */
package com.lorrozo.app.ui.schedules

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.ScheduleRepository
import com.lorrozo.app.data.SoundRepository
import com.lorrozo.app.data.db.EventEntity
import com.lorrozo.app.data.db.RelayDeviceDao
import com.lorrozo.app.data.db.RelayDeviceEntity
import com.lorrozo.app.data.db.ScheduleEntity
import com.lorrozo.app.data.db.SoundAssetEntity
import com.lorrozo.app.domain.GeneratorParams
import com.lorrozo.app.service.SchedulerService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ScheduleEditorViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: ScheduleRepository,
    soundRepository: SoundRepository,
    relayDeviceDao: RelayDeviceDao,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the upstream query alive for five seconds after the last
     * collector leaves, so a quick resubscribe such as a rotation does not restart it.
     */
    val soundAssets: StateFlow<List<SoundAssetEntity>> =
        soundRepository
            .observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val relayDevices: StateFlow<List<RelayDeviceEntity>> =
        relayDeviceDao
            .observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Property initializers run in declaration order, so this must stay above schedule and events,
     * which read it. checkNotNull throws if the "scheduleId" argument is absent, and reading it as
     * Number accepts either an Int or a Long.
     */
    val scheduleId: Long = checkNotNull(savedStateHandle.get<Number>("scheduleId")).toLong()

    /**
     * This one-shot flow with Eagerly loads once at construction, stays null until then, and does
     * not reflect later changes to the schedule.
     */
    val schedule: StateFlow<ScheduleEntity?> =
        flow { emit(repository.getSchedule(scheduleId)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val events: StateFlow<List<EventEntity>> =
        repository
            .observeEvents(scheduleId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun saveEvent(event: EventEntity) {
        viewModelScope.launch {
            // copy ties the event to this schedule whatever scheduleId it arrived with.
            val persisted = event.copy(scheduleId = scheduleId)
            repository.upsertEvent(persisted)
            rescheduleEngine()
        }
    }

    fun deleteEvent(event: EventEntity) {
        viewModelScope.launch {
            repository.deleteEvent(event)
            rescheduleEngine()
        }
    }

    /** Shift all events by ±N minutes. */
    fun shiftAll(deltaMinutes: Int) {
        // A zero shift skips both the repository write and the reschedule.
        if (deltaMinutes == 0) return
        viewModelScope.launch {
            repository.shiftEvents(scheduleId, deltaMinutes)
            rescheduleEngine()
        }
    }

    /**
     * Replaces (or appends to) the schedule's events with parameter-driven
     * bell times.
     */
    fun generate(params: GeneratorParams, replaceExisting: Boolean) {
        viewModelScope.launch {
            repository.generateEvents(scheduleId, params, replaceExisting)
            rescheduleEngine()
        }
    }

    private fun rescheduleEngine() {
        SchedulerService.start(context, SchedulerService.ACTION_RESCHEDULE)
    }
}
