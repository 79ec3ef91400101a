package com.lorrozo.app.announce

import android.media.AudioManager
import android.media.ToneGenerator
import com.lorrozo.app.audio.BellPlayer
import com.lorrozo.app.audio.PttManager
import com.lorrozo.app.audio.TtsManager
import com.lorrozo.app.service.AlarmScheduler
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays the announcement queue through an [AnnouncementRunner] that runs as a
 * coroutine in the caller's scope. Items are fed in through [enqueue].
 */
@Singleton
class AnnouncementPlayer @Inject constructor(
    val queue: AnnouncementQueue,
    private val ttsManager: TtsManager,
    private val bellPlayer: BellPlayer,
    private val pttManager: PttManager,
    private val alarmScheduler: AlarmScheduler,
) {
    private var runner: AnnouncementRunner? = null

    /**
     * Adapters exposing the concrete collaborators to the runner through its
     * interfaces.
     */
    private val speaker = object : Speaker {
        override suspend fun speak(text: String): SpeakResult = ttsManager.speakAndAwait(text)
        // Interrupts whatever the engine is currently saying, unlike speak.
        override suspend fun speakNow(text: String): SpeakResult =
            ttsManager.speakAndAwait(text, flush = true)
        override fun stop() = ttsManager.stop()
        override val isBusy: Boolean get() = ttsManager.isSpeaking.value
        override val readiness: TtsReadiness
            get() = when (ttsManager.status.value) {
                TtsManager.Status.INITIALIZING -> TtsReadiness.INITIALIZING
                TtsManager.Status.READY -> TtsReadiness.READY
                TtsManager.Status.ARABIC_MISSING -> TtsReadiness.ARABIC_MISSING
                TtsManager.Status.ERROR -> TtsReadiness.ERROR
            }
    }

    private val chime = object : Chime {
        override suspend fun play() {
            // Short tone on the alarm stream; any failure is ignored.
            runCatching {
                // Volume is 90 on the 0–100 scale. The 450 ms tone plus a 700 ms wait leaves 250
                // ms of silence before release, so the tone is never cut short.
                val tone = ToneGenerator(AudioManager.STREAM_ALARM, 90)
                try {
                    tone.startTone(ToneGenerator.TONE_PROP_ACK, 450)
                    delay(700)
                } finally {
                    tone.release()
                }
            }
        }
    }

    private val bells = object : BellState {
        // Counts as busy while a bell plays or push-to-talk is active, so announcements don't talk
        // over either.
        override val isBusy: Boolean get() =
            bellPlayer.isBusy.value || pttManager.isActive.value
        /** Planned time of the armed alarm, if any. */
        override fun nextDueAtMs(): Long? = alarmScheduler.armed?.plannedAtMillis
    }

    /**
     * Starts the runner once — idempotent. [onFinished] relays each outcome
     * together with its [Announcement] to the caller.
     */
    fun start(
        scope: CoroutineScope,
        onFinished: suspend (Announcement, AnnouncementOutcome) -> Unit,
    ) {
        // Later calls are ignored, including their scope and onFinished. Only the first pair is
        // used.
        if (runner != null) return
        val r = AnnouncementRunner(
            queue = queue,
            speaker = speaker,
            chime = chime,
            bells = bells,
            clock = System::currentTimeMillis,
            onFinished = onFinished,
        )
        // Set before launching, so speakPriority, yields and stopAll reach the runner even before
        // run() begins.
        runner = r
        scope.launch { r.run() }
    }

    fun enqueue(item: Announcement): Announcement = queue.enqueue(item)

    /**
     * Plays [text] with priority over the queue. Without a runner, or if the
     * runner gives no result, the text goes straight to TTS.
     */
    suspend fun speakPriority(text: String) {
        val r = runner
        // A null result means the runner did not play it, so the text is still spoken directly.
        if (r == null) ttsManager.speak(text)
        else if (r.speakPriority(text) == null) ttsManager.speak(text)
    }

    /** Makes the runner step back for a priority item. */
    fun yieldForPtt() {
        runner?.yieldToPriority()
    }

    /** Stops the runner, or without one clears the queue and stops the TTS. */
    suspend fun stopAll() {
        val r = runner
        // Without a runner nothing drains the queue, so it is emptied here and then the engine is
        // silenced.
        if (r != null) r.stopAll() else { queue.clear(); ttsManager.stop() }
    }

    /** Makes the runner step back for an incoming bell. */
    fun yieldToBell() {
        runner?.yieldToBell()
    }
}
