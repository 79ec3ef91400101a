/*
 * Snapshot of scheduling, power, network and storage conditions; hasCriticalIssue combines four of
 * them into a single warning flag.
 */
package com.lorrozo.app.data

import com.lorrozo.app.data.db.ExecutionLogEntity

data class SystemHealth(
    val hasActiveSchedule: Boolean = false,
    val nextAlarmAt: Long? = null,
    val exactAlarmAvailable: Boolean = true,
    val batteryOptimizationIgnored: Boolean = false,
    val batteryPercent: Int? = null,
    val charging: Boolean = false,
    val online: Boolean = false,
    val freeBytes: Long = 0,
    val totalBytes: Long = 0,
    val lastExecution: ExecutionLogEntity? = null,
    val lastSyncAt: Long = 0,
) {
    /**
     * Integer percentage: 9 free of 100 total gives 9, which counts as low; a total of 0 never
     * counts as low.
     */
    val lowStorage: Boolean get() = totalBytes > 0 && freeBytes * 100 / totalBytes < 10
    val hasCriticalIssue: Boolean
        get() = !exactAlarmAvailable ||
            !batteryOptimizationIgnored ||
            lowStorage ||
            (hasActiveSchedule && nextAlarmAt == null)
}
