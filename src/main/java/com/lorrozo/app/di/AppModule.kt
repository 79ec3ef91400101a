/*
 * Hilt module in the singleton component that builds one Room database file, lorrozo.db, and hands
 * out each DAO from it, so every DAO injected anywhere shares that single database.
 */
package com.lorrozo.app.di

import android.content.Context
import androidx.room.Room
import com.lorrozo.app.data.db.AppDatabase
import com.lorrozo.app.data.db.EventDao
import com.lorrozo.app.data.db.ExceptionDao
import com.lorrozo.app.data.db.ExecutionLogDao
import com.lorrozo.app.data.db.PrayerSettingsDao
import com.lorrozo.app.data.db.RelayDeviceDao
import com.lorrozo.app.data.db.ScheduleDao
import com.lorrozo.app.data.db.SoundAssetDao
import com.lorrozo.app.data.db.TuyaDeviceDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "lorrozo.db")
            .fallbackToDestructiveMigration()
            .build()

    /**
     * These providers are unscoped, so each injection calls the accessor again, but the DAOs all
     * come from the same singleton database.
     */
    @Provides fun provideScheduleDao(db: AppDatabase): ScheduleDao = db.scheduleDao()
    @Provides fun provideEventDao(db: AppDatabase): EventDao = db.eventDao()
    @Provides fun provideExecutionLogDao(db: AppDatabase): ExecutionLogDao = db.executionLogDao()
    @Provides fun provideSoundAssetDao(db: AppDatabase): SoundAssetDao = db.soundAssetDao()
    @Provides fun provideRelayDeviceDao(db: AppDatabase): RelayDeviceDao = db.relayDeviceDao()
    @Provides fun provideExceptionDao(db: AppDatabase): ExceptionDao = db.exceptionDao()
    @Provides fun providePrayerSettingsDao(db: AppDatabase): PrayerSettingsDao = db.prayerSettingsDao()
    @Provides fun provideTuyaDeviceDao(db: AppDatabase): TuyaDeviceDao = db.tuyaDeviceDao()
}
