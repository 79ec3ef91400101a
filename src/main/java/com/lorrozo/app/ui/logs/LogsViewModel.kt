/*
 * Publishes up to 300 recent execution log entries from the database to the logs screen, starting
 * with an empty list.
 */
package com.lorrozo.app.ui.logs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.db.ExecutionLogDao
import com.lorrozo.app.data.db.ExecutionLogEntity
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class LogsViewModel @Inject constructor(
    logDao: ExecutionLogDao
) : ViewModel() {
    /**
     * Collection stops 5 seconds after the last subscriber leaves, so a brief configuration change
     * keeps it running.
     */
    val logs: StateFlow<List<ExecutionLogEntity>> = logDao.observeRecent(300)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
}
