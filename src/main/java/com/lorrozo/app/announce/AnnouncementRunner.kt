package com.lorrozo.app.announce

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

/**
 * Single consumer of [AnnouncementQueue]. Emits each announcement as
 * optional chime → optional repeat of TTS, respecting [SpeechGate] before every
 * audible phase.
 *
 * The runner waits while a priority message is being spoken.
 */
class AnnouncementRunner(
    private val queue: AnnouncementQueue,
    private val speaker: Speaker,
    private val chime: Chime,
    private val bells: BellState,
    private val clock: () -> Long,
    /** Called with the outcome when an announcement finishes. */
    private val onFinished: suspend (Announcement, AnnouncementOutcome) -> Unit,
) {

    @Volatile var current: Announcement? = null
        private set

    /** Queued speech is held until this time after a bell start; set by [yieldToBell]. */
    @Volatile private var holdUntilMs: Long = 0L

    private val priorityActive = AtomicInteger(0)
    @Volatile private var priorityYieldId: Long? = null
    @Volatile private var speaking = false

    @Volatile private var stoppedId: Long? = null   // "stop this one, then continue" (stopAll keeps running)
    @Volatile private var yieldedId: Long? = null   // set when a bell cuts off a mid-utterance item
    val isPriorityActive: Boolean get() = priorityActive.get() > 0

    /** Runs forever (caller scopes it to announce mode). */
    suspend fun run() {
        while (true) {
            processNext()
        }
    }

    suspend fun processNext() {
        val item = queue.take()
        current = item
        try {
            handle(item)
        } finally {
            current = null
            speaking = false
        }
    }

    private suspend fun handle(item: Announcement) {
        // Wait a bounded time for TTS to initialize, then skip items that can't be spoken.
        var waited = 0L
        // Polls in 250 ms steps, about 40 checks at most, and still honours a stop while waiting.
        while (speaker.readiness == TtsReadiness.INITIALIZING && waited < INIT_WAIT_MS) {
            if (isStopped(item)) { finish(item, AnnouncementOutcome.STOPPED); return }
            delay(INIT_POLL_MS); waited += INIT_POLL_MS
        }
        when (speaker.readiness) {
            TtsReadiness.READY -> {}
            // Only PICKUP items need Arabic; other kinds are still spoken.
            TtsReadiness.ARABIC_MISSING -> if (item.kind == AnnouncementKind.PICKUP) {
                finish(item, AnnouncementOutcome.TTS_ARABIC_MISSING)
                return
            }
            // INITIALIZING here means the init wait ran out.
            TtsReadiness.ERROR, TtsReadiness.INITIALIZING -> {
                finish(item, AnnouncementOutcome.TTS_UNAVAILABLE)
                return
            }
        }
        if (!awaitGate(item)) { finish(item, AnnouncementOutcome.STOPPED); return }
        if (item.chime) {
            chime.play()
            if (isStopped(item)) { finish(item, AnnouncementOutcome.STOPPED); return }
            if (!awaitGate(item)) { finish(item, AnnouncementOutcome.STOPPED); return }
        }

        // Negative repeats become one utterance and large ones are capped, e.g. repeat = 7 gives 4
        // utterances.
        val utterances = item.repeat.coerceIn(0, MAX_REPEAT) + 1
        for (i in 0 until utterances) {
            if (i > 0) {
                delay(REPEAT_PAUSE_MS)
                if (!awaitGate(item)) { finish(item, AnnouncementOutcome.STOPPED); return }
            }
            // The flag is true only inside speak(), so yieldToBell and yieldToPriority never cut
            // off a chime or a gate wait.
            speaking = true
            val result = try {
                speaker.speak(item.text)
            } finally {
                speaking = false
            }
            when (result) {
                SpeakResult.DONE -> Unit
                SpeakResult.FAILED -> { finish(item, AnnouncementOutcome.TTS_UNAVAILABLE); return }
                SpeakResult.INTERRUPTED -> {
                    if (isStopped(item)) { finish(item, AnnouncementOutcome.STOPPED); return }
                    if (priorityYieldId != null && priorityYieldId == item.id) {
                        // Don't count a priority yield against the interruption cap.
                        priorityYieldId = null
                        // The unchanged item restarts from the beginning of handle(), so its chime
                        // and every repeat are played again.
                        queue.pushFront(item)
                        return
                    }
                    // A bell cut-off only clears its marker; it still counts toward
                    // MAX_INTERRUPTIONS below.
                    if (yieldedId != null && yieldedId == item.id) {
                        yieldedId = null
                    }
                    // An item starting at 0 interruptions gets at most 6 attempts (the first plus
                    // 5 retries) before it finishes as STOPPED.
                    if (item.interruptions >= MAX_INTERRUPTIONS) { finish(item, AnnouncementOutcome.STOPPED); return }
                    queue.pushFront(item.copy(interruptions = item.interruptions + 1))
                    return
                }
            }
        }
        finish(item, AnnouncementOutcome.SPOKEN)
    }

    /** Suspends until the [SpeechGate] reports Go (or times out / the item was
     *  stopped). Re-reads fresh bell/speaker state on every tick. */
    private suspend fun awaitGate(item: Announcement): Boolean {
        // The window restarts after each priority wait, so GATE_MAX_MS counts only non-priority
        // waiting.
        var start = clock()
        val lookahead = SpeechGate.lookaheadFor(item)
        while (true) {
            if (isStopped(item)) return false
            if (priorityActive.get() > 0) {
                delay(PRIORITY_POLL_MS)
                // time spent waiting on a priority message doesn't count toward the limit
                start = clock()
                continue
            }
            val now = clock()
            if (now - start >= GATE_MAX_MS) return true // don't let one blocked item wedge the queue forever
            val bellBusy = bells.isBusy || now < holdUntilMs
            val decision = SpeechGate.decide(
                nowMs = now,
                otherAudioBusy = bellBusy,
                nextBellAtMs = bells.nextDueAtMs(),
                otherSpeech = speaker.isBusy,
                lookaheadMs = lookahead,
            )
            when (decision) {
                SpeechGate.Decision.Go -> return true
                is SpeechGate.Decision.Wait -> delay(decision.ms)
            }
        }
    }

    private fun isStopped(item: Announcement) = stoppedId != null && stoppedId == item.id

    private suspend fun finish(item: Announcement, outcome: AnnouncementOutcome) {
        // Clearing the markers keeps them from lingering once this item is done.
        if (stoppedId == item.id) stoppedId = null
        if (priorityYieldId == item.id) priorityYieldId = null
        onFinished(item, outcome)
    }

    /** "Stop all": halt speech, drop pending items (reported as
     *  [AnnouncementOutcome.STOPPED]) and keep processing future queue items.
     *  The active item is marked so it finishes as STOPPED. */
    suspend fun stopAll() {
        val pending = queue.clear()
        val active = current
        // The marker must be set before speaker.stop(), so that the INTERRUPTED result from the
        // active utterance is seen as a stop rather than re-queued.
        if (active != null) stoppedId = active.id
        speaker.stop()
        for (item in pending) {
            onFinished(item, AnnouncementOutcome.STOPPED)
        }
    }

    /** Call at every bell START tick: hold queued speech for [BELL_START_HOLD_MS],
     *  and cut off any name already mid-utterance so it can come back after. */
    fun yieldToBell() {
        // The hold applies even when nothing is current, so the next queued item also waits.
        holdUntilMs = clock() + BELL_START_HOLD_MS
        val item = current ?: return
        if (speaking) {
            yieldedId = item.id
            speaker.stop()
        }
    }

    /**
     * Speaks a single high-priority message now, cutting off anything mid-utterance
     * and bypassing the [SpeechGate].
     *
     * Suspends until the priority line finishes; the next queued routine waits at
     * the runner's speech gate until [priorityActive] clears.
     */
    suspend fun speakPriority(text: String): SpeakResult {
        // A counter rather than a flag keeps the gate closed until every overlapping priority
        // message has finished.
        priorityActive.incrementAndGet()
        try {
            yieldToPriority()
            return speaker.speakNow(text)
        } finally {
            priorityActive.decrementAndGet()
        }
    }

    /** Cuts off the current item if it is speaking; the interrupted item is pushed
     *  back to the front of the queue. */
    fun yieldToPriority() {
        val item = current ?: return
        if (speaking) {
            // Set before speaker.stop() so the interrupted speak() is already recognised as a
            // priority yield when it returns INTERRUPTED.
            priorityYieldId = item.id
            speaker.stop()
        }
    }

    companion object {
        /** How long queued speech is held after a bell start. */
        const val BELL_START_HOLD_MS = 2_000L
        const val PRIORITY_POLL_MS = 250L
        /** Max time to wait for TTS to finish initializing; after that the item is skipped. */
        const val INIT_WAIT_MS = 10_000L
        const val INIT_POLL_MS = 250L
        const val REPEAT_PAUSE_MS = 1_500L
        const val MAX_REPEAT = 3
        const val MAX_INTERRUPTIONS = 5

        /** An entry can never block the queue longer than this. */
        private const val GATE_MAX_MS = 6L * 60_000L
    }
}
