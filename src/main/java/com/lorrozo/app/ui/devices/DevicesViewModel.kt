/*
 * Manages stored relay devices and lets the user test or pulse them. The device list comes from
 * the DAO as a lifecycle-scoped StateFlow, and every write or controller call is launched in
 * viewModelScope. Test outcomes are kept per device id in a map that is replaced on each change.
 */
package com.lorrozo.app.ui.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.db.RelayDeviceDao
import com.lorrozo.app.data.db.RelayDeviceEntity
import com.lorrozo.app.service.RelayController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DevicesViewModel @Inject constructor(
    private val dao: RelayDeviceDao,
    private val controller: RelayController
) : ViewModel() {

    val devices = dao.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<RelayDeviceEntity>())

    // device id -> last test result text
    private val _testResults = MutableStateFlow<Map<Long, String>>(emptyMap())
    val testResults = _testResults

    fun save(device: RelayDeviceEntity) {
        viewModelScope.launch {
            // An id of 0 marks a device not yet stored, so it is inserted; any other id updates
            // the existing row.
            if (device.id == 0L) dao.insert(device) else dao.update(device)
        }
    }

    fun delete(id: Long) {
        viewModelScope.launch { dao.delete(id) }
    }

    fun test(device: RelayDeviceEntity) {
        viewModelScope.launch {
            // A new map is built rather than mutated, so the StateFlow emits; the placeholder
            // shows until the test finishes.
            _testResults.value = _testResults.value + (device.id to "…")
            val result = controller.test(device)
            // Failure shows the exception message, or a fixed fallback if it is null; e.g. a
            // failure with message "timeout" shows "timeout", success shows "OK ✓".
            val msg = result.exceptionOrNull()?.let { it.message ?: "خطأ" } ?: "OK ✓"
            _testResults.value = _testResults.value + (device.id to msg)
        }
    }

    fun pulse(device: RelayDeviceEntity) {
        // Pulse records nothing in testResults.
        viewModelScope.launch { controller.execute(device, "PULSE") }
    }
}
