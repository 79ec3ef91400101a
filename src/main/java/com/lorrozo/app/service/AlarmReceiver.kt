/*
 * Receives the broadcast that AlarmScheduler arms and starts SchedulerService with
 * ACTION_EXECUTE_EVENT, copying over the alarm's kind, event id, prayer index and planned time.
 */
package com.lorrozo.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires on the exact alarm and hands the concrete plan item to the SchedulerService
 * foreground service.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored. Numeric extras that are missing arrive as -1, the same
        // value the scheduler stores as the prayer index of an event alarm.
        if (intent.action != AlarmScheduler.ACTION_FIRE) return
        SchedulerService.start(context, SchedulerService.ACTION_EXECUTE_EVENT) {
            putExtra(AlarmScheduler.EXTRA_KIND, intent.getStringExtra(AlarmScheduler.EXTRA_KIND))
            putExtra(AlarmScheduler.EXTRA_EVENT_ID, intent.getLongExtra(AlarmScheduler.EXTRA_EVENT_ID, -1L))
            putExtra(AlarmScheduler.EXTRA_PRAYER_INDEX, intent.getIntExtra(AlarmScheduler.EXTRA_PRAYER_INDEX, -1))
            putExtra(AlarmScheduler.EXTRA_PLANNED_AT, intent.getLongExtra(AlarmScheduler.EXTRA_PLANNED_AT, -1L))
        }
    }
}
