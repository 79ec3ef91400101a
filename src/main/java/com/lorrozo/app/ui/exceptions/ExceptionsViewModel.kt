/*
 * Exposes stored exceptions and schedules to the UI as state flows and writes exception changes
 * through the repository; each add or delete runs in the view model's scope and, once the
 * repository call returns, starts the scheduler service to reschedule.
 */
package com.lorrozo.app.ui.exceptions

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.ScheduleRepository
import com.lorrozo.app.data.db.ExceptionEntity
import com.lorrozo.app.data.db.ScheduleEntity
import com.lorrozo.app.service.SchedulerService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ExceptionsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: ScheduleRepository
) : ViewModel() {

    /**
     * Starts as an empty list and keeps collecting for 5 seconds after the last subscriber leaves,
     * so a brief configuration change doesn't restart the query.
     */
    val exceptions: StateFlow<List<ExceptionEntity>> = repository.observeExceptions()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val schedules: StateFlow<List<ScheduleEntity>> = repository.observeSchedules()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun add(exception: ExceptionEntity) {
        viewModelScope.launch {
            repository.addException(exception)
            // Reschedule now that the exception list changed.
            SchedulerService.start(context, SchedulerService.ACTION_RESCHEDULE)
        }
    }

    fun delete(id: Long) {
        viewModelScope.launch {
            // The reschedule request is sent only after this call completes; if it throws, the
            // coroutine ends before reaching it.
            repository.deleteException(id)
            SchedulerService.start(context, SchedulerService.ACTION_RESCHEDULE)
        }
    }
}
