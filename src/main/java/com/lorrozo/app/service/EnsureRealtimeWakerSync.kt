package com.lorrozo.app.service

/**
 * Every Throwable from the cycle is swallowed, so the waker never sees a failure.
 */
suspend fun SchedulerService.runSyncCycleForWaker() {
    try {
        runSyncCycle()
    } catch (_: Throwable) {
        // A failed cycle is ignored.
    }
}
