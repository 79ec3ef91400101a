/*
 * Serves the API server's calls by reading scheduler state directly or by sending the service an
 * action, blocking the calling thread with runBlocking wherever a suspend call is needed.
 */
package com.lorrozo.app.service

import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Answers [ApiServer] requests on behalf of the scheduler.
 */
class SchedulerApiHandler(private val service: SchedulerService) : ApiServer.Handler {

    override fun status(): JSONObject {
        // When nothing is armed, status reports null for both nextLabel and nextAt.
        val armed = runBlocking { service.alarmScheduler.armed }
        return JSONObject()
            .put("time", LocalDateTime.now().toString())
            .put("muted", service.bellPlayer.isMuted.value)
            .put("nextLabel", armed?.label ?: JSONObject.NULL)
            .put("nextAt", armed?.plannedAtMillis ?: JSONObject.NULL)
    }

    override fun bellNow() {
        SchedulerService.start(service, SchedulerService.ACTION_BELL_NOW)
    }

    override fun toggleMute() {
        SchedulerService.start(service, SchedulerService.ACTION_TOGGLE_MUTE)
    }

    override fun announce(text: String, delayMin: Int) {
        val licensed = runBlocking { service.licensed() }
        // Without a licence the announcement is dropped silently, and the caller gets no error.
        if (!licensed) return
        SchedulerService.start(service, SchedulerService.ACTION_ANNOUNCE_TTS) {
            putExtra(SchedulerService.EXTRA_TEXT, text)
            putExtra(SchedulerService.EXTRA_DELAY_MIN, delayMin)
            putExtra(SchedulerService.EXTRA_PRIORITY, true)
        }
    }

    override fun activateSchedule(id: Long): Boolean = runBlocking {
        // An unknown id returns false before anything is activated or rescheduled.
        service.repository.getSchedule(id) ?: return@runBlocking false
        service.repository.activateSchedule(id)
        service.reschedule()
        true
    }
}
