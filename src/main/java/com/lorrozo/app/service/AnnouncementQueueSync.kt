package com.lorrozo.app.service

/**
 * Any Throwable is swallowed here, so the announcement queue never sees a failed cycle.
 */
suspend fun SchedulerService.runSyncCycleForAnnouncementQueue() {
    try {
        runSyncCycle()
    } catch (_: Throwable) {
        // A failed cycle is ignored.
    }
}
