/*
 * Exposes the license state to the activation screen and sends activation or sync requests to the
 * cloud repository. Both actions pass through run, which uses busy to allow one request at a time
 * and shows a placeholder in message. After the block succeeds, run asks SchedulerService to
 * reschedule.
 */
package com.lorrozo.app.ui.license

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.cloud.CloudRepository
import com.lorrozo.app.license.LicenseStatus
import com.lorrozo.app.service.SchedulerService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** ViewModel of the activation screen. */
@HiltViewModel
class LicenseViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cloudRepository: CloudRepository
) : ViewModel() {

    /**
     * Collected from creation on, and null until the repository emits its first state.
     */
    val status: StateFlow<LicenseStatus?> = cloudRepository.licenseState
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val message = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)

    fun activate(serverUrl: String, code: String) =
        run { cloudRepository.activate(serverUrl.trim(), code.trim()) }

    fun syncNow() = run { cloudRepository.syncNow() }

    // Runs one cloud operation at a time, then reschedules and reports the outcome in message.
    private fun run(block: suspend () -> Unit) {
        // A call made while busy is true is dropped, not queued.
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            message.value = "…"
            // An exception from the block or from the reschedule request becomes the message text.
            // A fixed fallback text is used when the exception carries no message.
            runCatching {
                block()
                SchedulerService.start(context, SchedulerService.ACTION_RESCHEDULE)
            }
                .onSuccess { message.value = "✓" }
                .onFailure { message.value = it.message ?: "تعذّر الاتصال بالخادم" }
            busy.value = false
        }
    }
}
