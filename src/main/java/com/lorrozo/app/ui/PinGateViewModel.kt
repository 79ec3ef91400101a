package com.lorrozo.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.AppSettings
import com.lorrozo.app.data.Role
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Guards the PIN-protected routes. Both checks read AppSettings in the view model's scope and
 * answer through a callback.
 */
@HiltViewModel
class PinGateViewModel @Inject constructor(
    private val appSettings: AppSettings
) : ViewModel() {

    /** Answers whether a PIN must be entered at all (only when an admin PIN is set). */
    fun isPinRequired(onResult: (Boolean) -> Unit) {
        viewModelScope.launch { onResult(appSettings.isPinRequired()) }
    }

    /**
     * Answers true when [pin] belongs to [required] or a higher role: Role's declared order puts
     * ADMIN before OPERATOR, so the admin PIN also opens operator routes.
     */
    fun check(pin: String, required: Role, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val role = appSettings.verifyPin(pin)
            onResult(role != Role.NONE && role.ordinal <= required.ordinal)
        }
    }
}
