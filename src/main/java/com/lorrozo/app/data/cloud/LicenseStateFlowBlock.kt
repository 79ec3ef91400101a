package com.lorrozo.app.data.cloud

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Ticker that drives re-evaluation of the licence state. */
class LicenseStateFlowBlock {
    /**
     * Never returns on its own. Collection stops only when the collecting coroutine is cancelled.
     */
    suspend operator fun invoke(c: FlowCollector<Unit>) {
        // Emit immediately, then once a minute.
        while (true) {
            c.emit(Unit)
            delay(60_000L)
        }
    }
}
