/*
 * Builds a one-off SystemHealth snapshot by combining live platform readings (battery, storage,
 * exact-alarm permission, battery optimization, network) with the current values of several app
 * flows. Each call reads everything afresh, and it suspends until the schedule, log and cloud
 * flows each yield their first value.
 */
package com.lorrozo.app.data

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import com.lorrozo.app.data.cloud.CloudRepository
import com.lorrozo.app.data.db.ExecutionLogDao
import com.lorrozo.app.service.AlarmScheduler
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Gathers runtime facts the system depends on. Nothing here is persisted or logged.
 */
@Singleton
class SystemHealthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val scheduleRepository: ScheduleRepository,
    private val alarmScheduler: AlarmScheduler,
    private val logDao: ExecutionLogDao,
    private val cloudRepository: CloudRepository,
) {
    /**
     * This suspends on first() for each flow, so a flow that never emits blocks the whole
     * snapshot.
     */
    suspend fun snapshot(): SystemHealth {
        // A null receiver returns the sticky battery broadcast without registering anything;
        // battery may be null, so every extra falls back to -1.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // This measures the volume that holds the app's internal files directory.
        val stat = StatFs(context.filesDir.absolutePath)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork
        // With no active network, caps stays null, which makes online false.
        val caps = network?.let(connectivity::getNetworkCapabilities)

        // The percent uses integer division, so level 37 with scale 200 gives 18, and a missing
        // level or zero scale gives null. Exact alarms count as available below API 31, where
        // canScheduleExactAlarms does not exist.
        return SystemHealth(
            hasActiveSchedule = scheduleRepository.observeActiveSchedule().first() != null,
            nextAlarmAt = alarmScheduler.armed?.plannedAtMillis,
            exactAlarmAvailable = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                alarmManager.canScheduleExactAlarms(),
            batteryOptimizationIgnored = power.isIgnoringBatteryOptimizations(context.packageName),
            batteryPercent = if (level >= 0 && scale > 0) level * 100 / scale else null,
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL,
            online = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            freeBytes = stat.availableBytes,
            totalBytes = stat.totalBytes,
            lastExecution = logDao.observeRecent(1).first().firstOrNull(),
            lastSyncAt = cloudRepository.state.first().lastSyncAt,
        )
    }
}
