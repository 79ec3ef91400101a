/*
 * Drives a device-control screen: devices mirrors the DAO's live list, and each command posts a
 * status text per device id into results. light and curtain go through run, which shows an
 * ellipsis, awaits the controller, then stores the done mark or error text; status does the same
 * but shows the returned state.
 */
package com.lorrozo.app.ui.tuya

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.data.db.TuyaDeviceDao
import com.lorrozo.app.data.db.TuyaDeviceEntity
import com.lorrozo.app.service.TuyaController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class TuyaViewModel @Inject constructor(
    private val dao: TuyaDeviceDao,
    private val controller: TuyaController
) : ViewModel() {

    /**
     * Empty until the DAO first emits; the upstream stays active 5 seconds after the last
     * collector leaves.
     */
    val devices: StateFlow<List<TuyaDeviceEntity>> = dao.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // نتيجة آخر عملية لكل جهاز للعرض
    val results = MutableStateFlow<Map<String, String>>(emptyMap())

    fun light(d: TuyaDeviceEntity, on: Boolean) {
        run(d.id) { controller.light(d, on) }
    }

    fun curtain(d: TuyaDeviceEntity, cmd: String) {
        run(d.id) { controller.curtain(d, cmd) }
    }

    fun status(d: TuyaDeviceEntity) {
        viewModelScope.launch {
            // Each write builds a new map, so the flow emits it; other ids' entries stay and this
            // id's is overwritten.
            results.value = results.value + (d.id to "…")
            val r = controller.status(d)
            results.value = results.value + (d.id to (r.getOrNull()?.let { "الحالة: $it" }
                ?: r.exceptionOrNull()?.message ?: "خطأ"))
        }
    }

    private fun run(id: String, block: suspend () -> Result<Unit>) {
        viewModelScope.launch {
            results.value = results.value + (id to "…")
            val r = block()
            // A successful result writes the done mark; a failure its message, or "خطأ" without one.
            results.value = results.value + (id to (r.exceptionOrNull()?.let { it.message ?: "خطأ" } ?: "تم ✓"))
        }
    }
}
