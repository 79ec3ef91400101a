/*
 * Backs the schedules screen. It exposes the repository's schedules as a StateFlow and hands
 * create, activate, copy, delete, export and import to the repository or transfer helper, each in
 * its own viewModelScope coroutine. After activating or deleting, it starts SchedulerService with
 * ACTION_RESCHEDULE. Export and import failures are caught and stored in transferMessage.
 */
package com.lorrozo.app.ui.schedules

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.ScheduleRepository
import com.lorrozo.app.data.ScheduleTransfer
import com.lorrozo.app.data.db.ScheduleEntity
import com.lorrozo.app.service.SchedulerService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SchedulesViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: ScheduleRepository,
    private val transfer: ScheduleTransfer
) : ViewModel() {

    /**
     * Collection upstream stops 5 seconds after the last subscriber leaves, so a short gap such as
     * a rotation does not restart it. The value is an empty list until the first emission.
     */
    val schedules: StateFlow<List<ScheduleEntity>> = repository.observeSchedules()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun create(name: String, onCreated: (Long) -> Unit) {
        viewModelScope.launch {
            // A blank or whitespace-only name is replaced by a fixed default, and the returned id
            // is passed to onCreated.
            val id = repository.createSchedule(name.ifBlank { "جدول جديد" })
            onCreated(id)
        }
    }

    fun activate(id: Long) {
        viewModelScope.launch {
            repository.activateSchedule(id)
            SchedulerService.start(context, SchedulerService.ACTION_RESCHEDULE)
        }
    }

    fun copy(id: Long, newName: String) {
        viewModelScope.launch {
            repository.copySchedule(id, newName)
        }
    }

    /** The last export's or import's error, shown above the list; null when it succeeded. */
    val transferMessage = MutableStateFlow<String?>(null)

    fun exportTo(scheduleId: Long, uri: Uri) {
        viewModelScope.launch {
            // Cleared first so an earlier error does not stay on screen while this transfer runs.
            transferMessage.value = null
            runCatching { transfer.exportToUri(scheduleId, uri) }
                .onFailure { transferMessage.value = it.message ?: "خطأ" }
        }
    }

    fun importFrom(uri: Uri) {
        viewModelScope.launch {
            transferMessage.value = null
            runCatching { transfer.importFromUri(uri) }
                .onFailure { transferMessage.value = it.message ?: "خطأ" }
        }
    }

    fun delete(id: Long) {
        viewModelScope.launch {
            repository.deleteSchedule(id)
            SchedulerService.start(context, SchedulerService.ACTION_RESCHEDULE)
        }
    }
}
