/*
 * Application entry point that, at each process start, registers the low-importance notification
 * channel with SchedulerService.CHANNEL_ID and then sends SchedulerService the reschedule action.
 */
package com.lorrozo.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.lorrozo.app.service.SchedulerService
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class LorroZoApp : Hilt_LorroZoApp() {

    override fun onCreate() {
        super.onCreate()
        // Runs before the service start, so the channel already exists when SchedulerService
        // starts.
        createNotificationChannels()
        // Re-arm the schedule on every launch, not only after boot.
        SchedulerService.start(this, SchedulerService.ACTION_RESCHEDULE)
    }

    private fun createNotificationChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val schedulerChannel = NotificationChannel(
            SchedulerService.CHANNEL_ID,
            getString(R.string.notif_channel_scheduler),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setShowBadge(false)
            // Public visibility shows the full notification content on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Repeated on every launch; for an existing channel ID, Android keeps the importance the
        // user already chose.
        nm.createNotificationChannel(schedulerChannel)
    }
}
