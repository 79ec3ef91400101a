/*
 * Wraps one TextToSpeech engine behind two speaking paths. speak fires an utterance and reports
 * only whether it was accepted. speakAndAwait registers a CompletableDeferred under a unique
 * utterance id and suspends until the progress listener, stop, a later flushing call or a timeout
 * settles it. Engine readiness and Arabic support are published through status, and utterance
 * progress through isSpeaking.
 */
package com.lorrozo.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.lorrozo.app.announce.SpeakResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wraps Android [TextToSpeech] for Arabic announcements.
 * Uses USAGE_ALARM so it plays through the alarm stream.
 */
@Singleton
class TtsManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    enum class Status { INITIALIZING, READY, ARABIC_MISSING, ERROR }

    private val _status = MutableStateFlow(Status.INITIALIZING)
    val status: StateFlow<Status> = _status

    /** Not true until the engine reports an utterance started (can lag [speak] slightly). */
    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking

    /**
     * Assigned from the constructor, but the init callback reads it and returns early if it is
     * still null, leaving status at INITIALIZING.
     */
    private var tts: TextToSpeech? = null
    /**
     * Only speakAndAwait adds entries, so callbacks for speak's "announce-" ids find nothing here
     * and change only isSpeaking.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<SpeakResult>>()
    /**
     * Gives ids "queued-1", "queued-2" and so on, which stay distinct even when two calls land in
     * the same millisecond.
     */
    private val seq = AtomicLong()

    init {
        tts = TextToSpeech(context) { initStatus: Int ->
            if (initStatus != TextToSpeech.SUCCESS) {
                _status.value = Status.ERROR
                return@TextToSpeech
            }
            val engine = tts ?: return@TextToSpeech

            // Route speech through the alarm stream
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )

            val langResult = engine.setLanguage(Locale("ar"))
            // LANG_MISSING_DATA and LANG_NOT_SUPPORTED map to ARABIC_MISSING. Every other result,
            // including the available-with-variant codes, counts as READY.
            _status.value = when (langResult) {
                TextToSpeech.LANG_MISSING_DATA,
                TextToSpeech.LANG_NOT_SUPPORTED -> Status.ARABIC_MISSING
                else -> Status.READY
            }

            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    _isSpeaking.value = true
                }
                override fun onDone(utteranceId: String?) {
                    _isSpeaking.value = false
                    complete(utteranceId, SpeakResult.DONE)
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    _isSpeaking.value = false
                    complete(utteranceId, SpeakResult.FAILED)
                }
                override fun onError(utteranceId: String?, errorCode: Int) {
                    _isSpeaking.value = false
                    complete(utteranceId, SpeakResult.FAILED)
                }
                // A stop or flush reaches the waiter as INTERRUPTED, which callers can tell apart
                // from FAILED.
                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    _isSpeaking.value = false
                    complete(utteranceId, SpeakResult.INTERRUPTED)
                }
            })
        }
    }

    /** Speak immediately, replacing anything currently playing. */
    fun speak(text: String, volume: Float = 1f): Boolean {
        val engine = tts ?: return false
        // Only ERROR blocks speaking; INITIALIZING and ARABIC_MISSING still hand the text to the
        // engine.
        if (_status.value == Status.ERROR || text.isBlank()) return false
        val uid = "announce-${System.currentTimeMillis()}"
        return engine.speak(text, TextToSpeech.QUEUE_FLUSH, params(volume), uid) ==
            TextToSpeech.SUCCESS
    }

    /**
     * Queue [text] and suspend until it finishes (or is stopped/errors/times out).
     *
     * @param flush when true, replaces current speech instead of appending behind it.
     */
    suspend fun speakAndAwait(
        text: String,
        volume: Float = 1f,
        flush: Boolean = false,
    ): SpeakResult {
        val engine = tts ?: return SpeakResult.FAILED
        if (_status.value == Status.ERROR || text.isBlank()) return SpeakResult.FAILED

        val uid = "queued-${seq.incrementAndGet()}"
        val deferred = CompletableDeferred<SpeakResult>()

        // QUEUE_FLUSH drops earlier utterances, so their waiters are settled INTERRUPTED here. The
        // keys are copied to a list so complete can remove entries during the loop.
        if (flush) {
            // Replace any prior awaiting call so their coroutines unblock immediately.
            pending.keys.toList().forEach { interruptedId ->
                complete(interruptedId, SpeakResult.INTERRUPTED)
            }
        }

        // Registered before engine.speak so that an early onDone already finds the deferred.
        pending[uid] = deferred
        val queueMode = if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        val code = engine.speak(text, queueMode, params(volume), uid)
        if (code != TextToSpeech.SUCCESS) {
            pending.remove(uid)
            return SpeakResult.FAILED
        }

        // Allow 30 s plus 250 ms per character before giving up.
        val timeoutMs = 30_000L + text.length * 250L
        // For a 20-character text the limit is 30,000 + 20 × 250 = 35,000 ms. On timeout,
        // engine.stop() halts everything playing, not just this utterance.
        val result = withTimeoutOrNull(timeoutMs) { deferred.await() }
        if (result == null) {
            pending.remove(uid)
            engine.stop()
            _isSpeaking.value = false
            return SpeakResult.FAILED
        }
        return result
    }

    private fun params(volume: Float) = Bundle().apply {
        // Out-of-range volumes are clamped, so 1.5 plays at 1.0 and -0.2 at 0.
        putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume.coerceIn(0f, 1f))
    }

    fun stop() {
        tts?.stop()
        _isSpeaking.value = false
        // Settles every waiter whether or not the engine reports onStop. Any later callback then
        // finds no entry.
        pending.keys.toList().forEach { complete(it, SpeakResult.INTERRUPTED) }
    }

    private fun complete(utteranceId: String?, result: SpeakResult) {
        utteranceId ?: return
        // remove-then-complete means the first of listener, flush, stop or timeout decides the
        // result. Null or unknown ids are ignored.
        pending.remove(utteranceId)?.complete(result)
    }
}
