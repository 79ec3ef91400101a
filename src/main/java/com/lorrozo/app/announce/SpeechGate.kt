/*
 * Decides whether speech may start now or must wait, given bell playback, other speech and the
 * next bell's due time. The checks run in a fixed order: bell playing, then other speech, then a
 * bell due within the item's lookahead window.
 */
package com.lorrozo.app.announce

object SpeechGate {

    sealed interface Decision {
        data object Go : Decision
        data class Wait(val ms: Long, val reason: String) : Decision
    }

    const val POLL_MS = 1_000L
    const val MIN_LOOKAHEAD_MS = 5_000L
    const val MAX_LOOKAHEAD_MS = 60_000L
    const val MAX_DEFER_MS = 360_000L
    const val OVERDUE_GRACE_MS = 5_000L

    fun estimateDurationMs(text: String, repeat: Int, chime: Boolean): Long {
        // A 20-character text with repeat 1 and a chime gives (600 + 1500) * 2 + 1000 = 5200 ms.
        val perUtterance = 600L + (text.length.toLong() * 75L)
        val voice = perUtterance * (repeat.coerceAtLeast(0) + 1)
        return voice + if (chime) 1_000L else 0L
    }

    fun lookaheadFor(item: Announcement): Long =
        estimateDurationMs(item.text, item.repeat, item.chime).coerceIn(MIN_LOOKAHEAD_MS, MAX_LOOKAHEAD_MS)

    fun decide(
        nowMs: Long,
        otherAudioBusy: Boolean,
        nextBellAtMs: Long?,
        otherSpeech: Boolean,
        lookaheadMs: Long,
    ): Decision {
        if (otherAudioBusy) return Decision.Wait(POLL_MS, "bell playing")
        if (otherSpeech) return Decision.Wait(POLL_MS / 2, "other speech")
        if (nextBellAtMs != null) {
            val due = nextBellAtMs - nowMs
            // A bell up to 5 s overdue still blocks speech; one due in 3000 ms gives a 4000 ms
            // wait, clamped to the range 500 to lookahead + 1000.
            if (due >= -OVERDUE_GRACE_MS && due <= lookaheadMs) {
                return Decision.Wait((due + POLL_MS).coerceIn(POLL_MS / 2, lookaheadMs + POLL_MS), "bell due")
            }
        }
        return Decision.Go
    }
}
