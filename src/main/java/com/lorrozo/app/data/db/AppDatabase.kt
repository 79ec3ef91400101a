/*
 * Declares the Room database over eight entity tables and one DAO accessor per table; Room
 * generates the concrete class and each abstract accessor.
 */
package com.lorrozo.app.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room requires this version to be raised whenever an entity's columns change, and with
 * exportSchema off no schema file is written.
 */
@Database(
    entities = [
        ScheduleEntity::class,
        EventEntity::class,
        ExceptionEntity::class,
        ExecutionLogEntity::class,
        PrayerSettingsEntity::class,
        TuyaDeviceEntity::class,
        RelayDeviceEntity::class,
        SoundAssetEntity::class,
    ],
    version = 8,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun scheduleDao(): ScheduleDao
    abstract fun eventDao(): EventDao
    abstract fun exceptionDao(): ExceptionDao
    abstract fun executionLogDao(): ExecutionLogDao
    abstract fun prayerSettingsDao(): PrayerSettingsDao
    abstract fun tuyaDeviceDao(): TuyaDeviceDao
    abstract fun relayDeviceDao(): RelayDeviceDao
    abstract fun soundAssetDao(): SoundAssetDao
}
