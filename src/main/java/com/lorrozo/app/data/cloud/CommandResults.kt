package com.lorrozo.app.data.cloud

import com.lorrozo.app.announce.AnnouncementOutcome

/** Single contract for cloud command results and the offline-safe pending merge. */
object CommandResults {
    const val ACCEPTED = "ACCEPTED"
    const val DONE = "DONE"
    const val ERROR = "ERROR"

    /**
     * An exhaustive when, so a new outcome fails to compile until it is mapped here.
     */
    fun forOutcome(id: Long, outcome: AnnouncementOutcome): CloudCommandResult = when (outcome) {
        AnnouncementOutcome.SPOKEN -> CloudCommandResult(id, DONE)
        AnnouncementOutcome.TTS_ARABIC_MISSING -> error(id, "arabic tts voice missing")
        AnnouncementOutcome.TTS_UNAVAILABLE -> error(id, "tts unavailable")
        AnnouncementOutcome.STOPPED -> error(id, "stopped on tablet")
    }

    fun licenseLocked(id: Long): CloudCommandResult = error(id, "license not active")

    fun error(id: Long, reason: String): CloudCommandResult =
        CloudCommandResult(id, ERROR, reason)

    /** Drops one stored entry per sent result, appends the received ones and keeps the last [max]. */
    fun mergePending(
        stored: List<CloudCommandResult>,
        sent: List<CloudCommandResult>,
        received: List<CloudCommandResult>,
        max: Int,
    ): List<CloudCommandResult> {
        // Each sent result removes only the first equal stored entry. Received results go after
        // what remains, and the oldest are cut to max.
        val pending = stored.toMutableList()
        for (result in sent) {
            pending.remove(result)
        }
        return (pending + received).takeLast(max)
    }
}
