/*
 * Backs the settings screen, running each user action as a coroutine in viewModelScope. Stored
 * settings and cloud state are exposed as StateFlows that start eagerly with fixed defaults, so
 * the UI has a value before the first emission. Cloud and backup actions share one pattern: set a
 * message flow to "…", run the call in runCatching, then set "✓" or the exception message. Syncing
 * and importing restart the scheduler only if the main call returned without throwing.
 */
package com.lorrozo.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.AppSettings
import com.lorrozo.app.data.BackupManager
import com.lorrozo.app.data.Role
import com.lorrozo.app.data.SystemHealth
import com.lorrozo.app.data.SystemHealthRepository
import com.lorrozo.app.data.cloud.CloudRepository
import com.lorrozo.app.data.cloud.CloudState
import com.lorrozo.app.service.SchedulerService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Settings: PINs, API access, backup/restore, cloud and system health. */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appSettings: AppSettings,
    private val backupManager: BackupManager,
    private val cloudRepository: CloudRepository,
    private val healthRepository: SystemHealthRepository,
) : ViewModel() {

    /**
     * Eager sharing keeps collecting for the ViewModel's lifetime; CloudState() shows until the
     * repository emits.
     */
    val cloudState: StateFlow<CloudState> =
        cloudRepository.state.stateIn(viewModelScope, SharingStarted.Eagerly, CloudState())
    /**
     * Null means nothing to show; the cloud actions reuse this one flow.
     */
    val cloudMessage = MutableStateFlow<String?>(null)

    fun activateCloud(serverUrl: String, code: String) {
        viewModelScope.launch {
            cloudMessage.value = "…"
            runCatching { cloudRepository.activate(serverUrl, code) }
                .onSuccess { cloudMessage.value = "✓" }
                .onFailure { cloudMessage.value = it.message }
        }
    }

    fun syncNow() {
        viewModelScope.launch {
            cloudMessage.value = "…"
            runCatching {
                cloudRepository.syncNow()
                // A failure to start the scheduler also ends up in cloudMessage as an error.
                SchedulerService.start(context, SchedulerService.ACTION_RESCHEDULE)
            }
                .onSuccess { cloudMessage.value = "✓" }
                .onFailure { cloudMessage.value = it.message }
        }
    }

    fun unlinkCloud() {
        // Nothing catches a failure from unlink here, so the message is cleared only after unlink
        // returns.
        viewModelScope.launch { cloudRepository.unlink(); cloudMessage.value = null }
    }

    val apiEnabled = appSettings.apiEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Stays null until the stored key has been read.
     */
    val apiKey = appSettings.apiKey
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val hasAdminPin = appSettings.hasAdminPin
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val backupMessage = MutableStateFlow<String?>(null)

    val health = MutableStateFlow(SystemHealth())
    /**
     * Comes after health is declared, so the flow exists when the first snapshot is written.
     */
    init { refreshHealth() }
    fun refreshHealth() {
        // Overlapping refreshes write their snapshots in whatever order they finish.
        viewModelScope.launch { health.value = healthRepository.snapshot() }
    }

    fun setApiEnabled(enabled: Boolean) {
        viewModelScope.launch { appSettings.setApiEnabled(enabled) }
    }

    fun regenerateApiKey() {
        viewModelScope.launch { appSettings.regenerateApiKey() }
    }

    /** Sets the PIN for the given role; failures are ignored. */
    fun setPin(role: Role, pin: String?) {
        viewModelScope.launch {
            // A null pin is passed to setPin unchanged.
            runCatching { appSettings.setPin(role, pin) }
        }
    }

    fun exportBackup(uri: Uri) {
        viewModelScope.launch {
            backupMessage.value = "…"
            // Both backup actions share backupMessage, so the last one to finish sets the text.
            runCatching { backupManager.exportToUri(uri) }
                .onSuccess { backupMessage.value = "✓" }
                .onFailure { backupMessage.value = it.message }
        }
    }

    fun importBackup(uri: Uri) {
        viewModelScope.launch {
            backupMessage.value = "…"
            runCatching {
                backupManager.importFromUri(uri)
                // Reflect restored state in the scheduler.
                SchedulerService.start(context, SchedulerService.ACTION_RESCHEDULE)
            }
                .onSuccess { backupMessage.value = "✓" }
                .onFailure { backupMessage.value = it.message }
        }
    }
}
